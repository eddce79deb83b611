/*
 * Static helpers shared by the game: a table-driven CRC, big-endian int packing, a clock-seeded
 * random range, rectangle overlap, resource and image loading, and a parser for comma- or
 * tab-separated text tables. All drawing goes through GameCanvas.graphics, and most drawing
 * methods add the shared offsetX and offsetY set by translate and cleared by resetOffset, so
 * callers draw in a moved space until they reset it. drawImage and drawRegion skip boxes lying
 * wholly outside a 240 by 320 area. The aligned and clipped variants set the clip to the target
 * box first and leave it set, so later draws stay clipped until setClip or resetClip is called.
 * Resource bytes are collected through a ByteWriter and parsed through a DataReader, both released
 * when done.
 */
package unnamed;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

import midlet.GameCanvas;

public final class GameDraw
{
    /**
     * Lookup table with one entry per byte value, filled once in the static block and read only by
     * crc32.
     */
    private static int[] crcTable;
    private static final Random random;
    /**
     * Set to -1 in the static block; loadImage compares against it.
     */
    private static int mode;
    /**
     * Shared drawing offset added by most drawing methods; changed only through translate and
     * resetOffset.
     */
    private static int offsetX;
    private static int offsetY;

    /**
     * For each byte value, runs eight shift steps, XORing in the constant whenever the low bit is
     * set, so crc32 can fold in a whole byte with one lookup.
     */
    static
    {
        GameDraw.crcTable = new int[256];
        for (int i = 0; i < 256; ++i)
        {
            int j = i;
            int n = 8;
            while (--n >= 0)
            {
                if ((j & 0x1) != 0x0)
                {
                    j = (0xEDB88320 ^ j >>> 1);
                }
                else
                {
                    j >>>= 1;
                }
            }
            GameDraw.crcTable[i] = j;
        }
        // Seeded from the clock, so each run gives a different sequence.
        random = new Random(System.currentTimeMillis());
        GameDraw.mode = -1;
    }

    /**
     * Starts from all ones, folds each byte of data[offset .. offset+length-1] through the table,
     * and inverts the result; an empty range gives ~(-1) = 0. The caller must keep the range
     * inside the array.
     */
    public static int crc32(final byte[] data, final int offset, final int length)
    {
        int crc = -1;
        for (int i = offset; i < length + offset; ++i)
        {
            crc = (GameDraw.crcTable[(crc ^ data[i]) & 0xFF] ^ crc >>> 8);
        }
        return ~crc;
    }

    /**
     * Stores value big-endian in four bytes, e.g. 0x01020304 gives 1, 2, 3, 4; getInt reverses it.
     */
    public static void putInt(final byte[] data, final int offset, final int value)
    {
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    public static int getInt(final byte[] data, final int offset)
    {
        // Each byte is masked with 0xFF, so a byte of -1 contributes 255 instead of spreading sign
        // bits into the higher bytes.
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
    }

    public static int randomInRange(final int min, final int max)
    {
        // The shift clears the sign bit so the remainder is never negative. The range is
        // inclusive, e.g. (3, 5) gives 3, 4 or 5. max must not be below min, and max == min - 1
        // divides by zero.
        return (GameDraw.random.nextInt() >>> 1) % (max - min + 1) + min;
    }

    /**
     * Uses strict comparisons, so boxes that only share an edge do not overlap: (0,0,10,10) and
     * (10,0,5,5) fail at 0 + 10 > 10. A box with zero width or height never overlaps anything.
     */
    public static boolean rectsOverlap(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2)
    {
        return y1 + h1 > y2 && y1 < y2 + h2 && x1 + w1 > x2 && x1 < x2 + w2;
    }

    /**
     * Reads the resource one byte at a time into a ByteWriter and returns a copy of the bytes. Any
     * failure returns null, including a missing resource, where the null stream makes the first
     * read throw. The writer and stream are released in the finally block even after a failure.
     */
    public static byte[] loadResource(final String path)
    {
        ByteWriter release = null;
        InputStream inputStream = null;
        byte[] array = null;
        try
        {
            // path.getClass() is String.class, so the path is resolved through that class's
            // resource lookup.
            inputStream = path.getClass().getResourceAsStream(path);
            release = new ByteWriter();
            int read;
            for (read = inputStream.read(); read >= 0; read = inputStream.read())
            {
                release.writeByte(read);
            }
            array = release.toByteArray();
        }
        catch (Exception ex)
        {
        }
        finally
        {
            try
            {
                if (release != null)
                {
                    release.release();
                }
                if (inputStream != null)
                {
                    inputStream.close();
                }
            }
            catch (Exception ex2)
            {
            }
        }
        return array;
    }

    /**
     * Alpha is kept, so the top byte of each pixel controls its transparency.
     */
    public static Image createRgbImage(final int[] pixels, final int width, final int height)
    {
        return Image.createRGBImage(pixels, width, height, true);
    }

    public static Image createImage(final int width, final int height)
    {
        return Image.createImage(width, height);
    }

    /**
     * Appends .png when the name does not already end in it, ignoring case; a failed load prints
     * the path and returns null.
     */
    public static Image loadImage(String path)
    {
        if (!path.toLowerCase().endsWith(".png"))
        {
            path = String.valueOf(path) + ".png";
        }
        Image image = null;
        try
        {
            if (GameDraw.mode != -1)
            {
                image = Image.createImage(path);
            }
            else
            {
                image = Image.createImage(path);
            }
        }
        catch (Exception ex)
        {
            System.out.println("readImage(String pathName) error, no this image!!! " + path);
        }
        return image;
    }

    // Reads a UTF-16LE table resource: rows end in CR LF, cells split on comma or tab
    public static String[][] parseCsv(final String path)
    {
        return parseCsv(loadResource(path));
    }

    /**
     * Each row is read two bytes per character until a carriage return or the end of data. Every
     * comma or tab ends a cell, and the text after the last separator becomes the final cell, so
     * "a,,b" followed by CR LF gives the row {"a", "", "b"}.
     */
    public static String[][] parseCsv(final byte[] data)
    {
        final ObjectList list = new ObjectList();
        final char[] separators = {',', '\t'};
        final DataReader reader = new DataReader(data);
        // Drops the first two bytes before any character is read.
        reader.skip(2);
        while (reader.available() != 0)
        {
            final ObjectList list2 = new ObjectList();
            final StringBuffer sb = new StringBuffer();
            char c = ' ';
            nextChar:
            while (reader.available() != 0 && (c = (char) reader.readShortLE()) != '\r')
            {
                if (separators != null)
                {
                    for (int i = 0; i < separators.length; ++i)
                    {
                        if (c == separators[i])
                        {
                            list2.add(sb.toString());
                            sb.delete(0, sb.length());
                            continue nextChar;
                        }
                    }
                }
                sb.append(c);
            }
            list2.add(sb.toString());
            // After a carriage return, the next two-byte character (the LF of CR LF) is skipped,
            // so data ending in CR LF yields no empty last row.
            if (reader.available() != 0 && c == '\r')
            {
                reader.skip(2);
            }
            final String[] valueArray = new String[list2.size()];
            for (int j = 0; j < valueArray.length; ++j)
            {
                valueArray[j] = (String) list2.get(j);
            }
            list.add(valueArray);
        }
        reader.release();
        final String[][] values = new String[list.size()][];
        for (int k = 0; k < values.length; ++k)
        {
            values[k] = (String[]) list.get(k);
        }
        return values;
    }

    /**
     * Offsets add up across calls, e.g. translate(10, 0) twice moves later draws 20 to the right
     * until resetOffset.
     */
    public static void translate(final int dx, final int dy)
    {
        GameDraw.offsetX += dx;
        GameDraw.offsetY += dy;
    }

    public static int getOffsetX()
    {
        return GameDraw.offsetX;
    }

    public static int getOffsetY()
    {
        return GameDraw.offsetY;
    }

    public static void resetOffset()
    {
        GameDraw.offsetX = 0;
        GameDraw.offsetY = 0;
    }

    /**
     * The clip box moves with the offset like the drawn shapes, so a clip set in translated space
     * matches what is drawn there.
     */
    public static void setClip(final int x, final int y, final int width, final int height)
    {
        GameCanvas.graphics.setClip(x + GameDraw.offsetX, y + GameDraw.offsetY, width, height);
    }

    public static void setColor(final int color)
    {
        GameCanvas.graphics.setColor(color);
    }

    public static void drawRect(final int x, final int y, final int width, final int height)
    {
        GameCanvas.graphics.drawRect(x + GameDraw.offsetX, y + GameDraw.offsetY, width, height);
    }

    public static void fillRect(final int x, final int y, final int width, final int height)
    {
        GameCanvas.graphics.fillRect(x + GameDraw.offsetX, y + GameDraw.offsetY, width, height);
    }

    public static void drawLine(final int x1, final int y1, final int x2, final int y2)
    {
        GameCanvas.graphics.drawLine(x1 + GameDraw.offsetX, y1 + GameDraw.offsetY, x2 + GameDraw.offsetX, y2 + GameDraw.offsetY);
    }

    public static void fillTriangle(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3)
    {
        GameCanvas.graphics.fillTriangle(x1 + GameDraw.offsetX, y1 + GameDraw.offsetY, x2 + GameDraw.offsetX, y2 + GameDraw.offsetY, x3 + GameDraw.offsetX, y3 + GameDraw.offsetY);
    }

    /**
     * Clips and fills a 240 by 320 box at the current offset, so with a nonzero offset the filled
     * area moves too.
     */
    public static void fillScreen(final int color)
    {
        setClip(0, 0, 240, 320);
        GameCanvas.graphics.setColor(color);
        fillRect(0, 0, 240, 320);
    }

    /**
     * Modes map to MIDP anchor sums: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, 4
     * baseline centred, 5 top centred; any other mode draws nothing.
     */
    public static void drawString(final String text, final int x, final int y, final int mode)
    {
        final int screenX = x + GameDraw.offsetX;
        final int screenY = y + GameDraw.offsetY;
        switch (mode)
        {
            case 0:
            {
                GameCanvas.graphics.drawString(text, screenX, screenY, 20);
                return;
            }
            case 1:
            {
                GameCanvas.graphics.drawString(text, screenX, screenY, 24);
                return;
            }
            case 2:
            {
                GameCanvas.graphics.drawString(text, screenX, screenY, 36);
                return;
            }
            case 3:
            {
                GameCanvas.graphics.drawString(text, screenX, screenY, 40);
                return;
            }
            case 4:
            {
                GameCanvas.graphics.drawString(text, screenX, screenY, 65);
                return;
            }
            case 5:
            {
                GameCanvas.graphics.drawString(text, screenX, screenY, 17);
                return;
            }
            default:
            {
                return;
            }
        }
    }

    public static void drawSubstring(final String text, final int offset, final int length, final int x, final int y, final int anchor)
    {
        // Always anchors top-left, whatever anchor is passed.
        GameCanvas.graphics.drawSubstring(text, offset, length, x + GameDraw.offsetX, y + GameDraw.offsetY, 20);
    }

    /**
     * Draws only when the image box reaches into x 0 to 240 and y 0 to 320 after the offset; a
     * 32-wide image at screen x -40 ends at -8 and is skipped.
     */
    public static void drawImage(final Image image, final int x, final int y)
    {
        final int screenX = x + GameDraw.offsetX;
        final int screenY = y + GameDraw.offsetY;
        if (screenX <= 240 && screenX + image.getWidth() >= 0 && screenY <= 320 && screenY + image.getHeight() >= 0)
        {
            GameCanvas.graphics.drawImage(image, screenX, screenY, 20);
        }
    }

    /**
     * flip picks the MIDP transform: 0 none, 1 TRANS_MIRROR (horizontal mirror), 2
     * TRANS_MIRROR_ROT180 (vertical flip), 3 TRANS_ROT180 (half turn); any other value draws
     * nothing. The cull is the same as in drawImage, using the region size.
     */
    public static void drawRegion(final Image image, final int srcX, final int srcY, final int width, final int height, final byte flip, final int x, final int y)
    {
        final int screenX = x + GameDraw.offsetX;
        final int screenY = y + GameDraw.offsetY;
        if (screenX <= 240 && screenX + width >= 0 && screenY <= 320 && screenY + height >= 0)
        {
            switch (flip)
            {
                case 0:
                {
                    GameCanvas.graphics.drawRegion(image, srcX, srcY, width, height, 0, screenX, screenY, 20);
                    return;
                }
                case 1:
                {
                    GameCanvas.graphics.drawRegion(image, srcX, srcY, width, height, 2, screenX, screenY, 20);
                    return;
                }
                case 2:
                {
                    GameCanvas.graphics.drawRegion(image, srcX, srcY, width, height, 1, screenX, screenY, 20);
                    return;
                }
                case 3:
                {
                    GameCanvas.graphics.drawRegion(image, srcX, srcY, width, height, 3, screenX, screenY, 20);
                    return;
                }
                default:
                {
                    return;
                }
            }
        }
    }

    /**
     * Coordinates go to the graphics as given, without the shared offset; nothing is drawn for
     * negative x or y or a non-positive size.
     */
    public static void drawRgb(final int[] pixels, final int offset, final int scanLength, final int x, final int y, final int width, final int height, final boolean alpha)
    {
        if (x >= 0 && y >= 0 && width > 0 && height > 0)
        {
            GameCanvas.graphics.drawRGB(pixels, 0, scanLength, x, y, width, height, alpha);
        }
    }

    /**
     * Returns all pixels row by row with the scan length equal to the width, so pixel (px, py) is
     * at index py * width + px.
     */
    public static int[] getRgb(final Image image)
    {
        final int width;
        final int n = width = image.getWidth();
        final int height = image.getHeight();
        final int[] array;
        image.getRGB(array = new int[width * height], 0, n, 0, 0, n, height);
        return array;
    }

    // Packed arrays hold width and height in the first two entries, pixels after
    public static void drawPackedRgb(final int[] pixels, final int x, final int y)
    {
        final int screenX = x + GameDraw.offsetX;
        final int screenY = y + GameDraw.offsetY;
        // Draws only at non-negative screen positions; pixels start at index 2 and the scan length
        // is the stored width.
        if (screenX >= 0 && screenY >= 0)
        {
            GameCanvas.graphics.drawRGB(pixels, 2, pixels[0], screenX, screenY, pixels[0], pixels[1], true);
        }
    }

    public static int[] getPackedRgb(final Image image, final int x, final int y, final int width, final int height)
    {
        final int[] pixels;
        // The array holds width*height pixels plus the two size entries, e.g. 16x8 gives 130 ints.
        image.getRGB(pixels = new int[width * height + 2], 2, width, x, y, width, height);
        pixels[0] = width;
        pixels[1] = height;
        return pixels;
    }

    /**
     * Resets the clip to a 240 by 293 box at the current offset.
     */
    public static void resetClip()
    {
        setClip(0, 0, 240, 293);
    }

    /**
     * Clips to the intersection of the drawn box and the clip box, then draws. A 20x20 region at
     * (0,0) with clip (10,5,50,50) draws with clip (10,5,10,15). When the boxes do not overlap,
     * nothing is drawn and the clip is unchanged.
     */
    public static void drawRegionClipped(final Image image, final int srcX, final int srcY, final int width, final int height, final byte flip, final int x, final int y, final int clipX, final int clipY, final int clipWidth, final int clipHeight)
    {
        if (rectsOverlap(clipX, clipY, clipWidth, clipHeight, x, y, width, height))
        {
            final int left = Math.max(x, clipX);
            final int top = Math.max(y, clipY);
            setClip(left, top, Math.min(x + width, clipX + clipWidth) - left, Math.min(y + height, clipY + clipHeight) - top);
            drawRegion(image, srcX, srcY, width, height, flip, x, y);
        }
    }

    public static void drawRegionAligned(final Image image, final int srcX, final int srcY, final int width, final int height, final byte flip, final int x, final int y, final int anchor)
    {
        // Anchor: 0 top-left, 1 right edge at x, 2 bottom edge at y, 3 bottom-right, 4 centred.
        // Any other value draws nothing. The clip is left set to the drawn box.
        switch (anchor)
        {
            case 0:
            {
                setClip(x, y, width, height);
                drawRegion(image, srcX, srcY, width, height, flip, x, y);
                return;
            }
            case 1:
            {
                setClip(x - width, y, width, height);
                drawRegion(image, srcX, srcY, width, height, flip, x - width, y);
                return;
            }
            case 2:
            {
                setClip(x, y - height, width, height);
                drawRegion(image, srcX, srcY, width, height, flip, x, y - height);
                return;
            }
            case 3:
            {
                setClip(x - width, y - height, width, height);
                drawRegion(image, srcX, srcY, width, height, flip, x - width, y - height);
                return;
            }
            case 4:
            {
                // Halves come from a shift, so odd sizes round down: a 15-wide region centred at x
                // 100 starts at 93.
                final int halfWidth = width >> 1;
                final int halfHeight = height >> 1;
                setClip(x - halfWidth, y - halfHeight, width, height);
                drawRegion(image, srcX, srcY, width, height, flip, x - halfWidth, y - halfHeight);
                break;
            }
            default:
            {}
        }
    }

    /**
     * Top-left placement; the clip is left set to the region's box.
     */
    public static void drawRegionDefault(final Image image, final int srcX, final int srcY, final int width, final int height, final byte flip, final int x, final int y)
    {
        drawRegionAligned(image, srcX, srcY, width, height, flip, x, y, 0);
    }

    public static void drawImageAligned(final Image image, final int srcX, final int srcY, final int width, final int height, final int x, final int y, final int anchor)
    {
        // (srcX, srcY) is the top-left of the wanted part of the image, and width by height is its
        // size. The whole image is shifted so that this part lands on the box, and the clip hides
        // the rest.
        // For a 16x16 part at (32,0) drawn at (100,50) with anchor 0, the image goes to (68,50)
        // and the clip is (100,50,16,16).
        switch (anchor)
        {
            case 0:
            {
                setClip(x, y, width, height);
                drawImage(image, x - srcX, y - srcY);
                return;
            }
            case 1:
            {
                setClip(x - width, y, width, height);
                drawImage(image, x - srcX - width, y - srcY);
                return;
            }
            case 2:
            {
                setClip(x, y - height, width, height);
                drawImage(image, x - srcX, y - srcY - height);
                return;
            }
            case 3:
            {
                setClip(x - width, y - height, width, height);
                drawImage(image, x - srcX - width, y - srcY - height);
                return;
            }
            // Same rounding as drawRegionAligned, so odd sizes put the extra pixel right of and
            // below the centre.
            case 4:
            {
                final int halfWidth = width >> 1;
                final int halfHeight = height >> 1;
                setClip(x - halfWidth, y - halfHeight, width, height);
                drawImage(image, x - srcX - halfWidth, y - srcY - halfHeight);
                break;
            }
            default:
            {}
        }
    }

    public static void drawImageDefault(final Image image, final int srcX, final int srcY, final int width, final int height, final int x, final int y)
    {
        drawImageAligned(image, srcX, srcY, width, height, x, y, 0);
    }

    /**
     * Draws the whole image top-left at (x, y), leaving the clip set to the image box.
     */
    public static void drawImageAt(final Image image, final int x, final int y)
    {
        drawImageDefault(image, 0, 0, image.getWidth(), image.getHeight(), x, y);
    }

    /**
     * For Integer.MIN_VALUE the negation overflows and the result stays negative.
     */
    public static int abs(final int value)
    {
        return (value >= 0) ? value : (-value);
    }

    public static int max(final int first, final int second)
    {
        return Math.max(first, second);
    }

    // Integer square root of the scaled sum of squares, found by bisection
    public static int distance(final int x1, final int y1, final int x2, final int y2)
    {
        final int dx = Math.abs(x2 - x1);
        final int dy = Math.abs(y2 - y1);
        // Zero and axis-aligned distances return directly, without the search.
        if (dx == 0 && dy == 0)
        {
            return 0;
        }
        if (dx == 0)
        {
            return dy;
        }
        if (dy == 0)
        {
            return dx;
        }
        // Scaling by 100 gives the root one extra decimal digit, which the final division by 10
        // drops. For dx 3 and dy 4 the target is 2500, i grows 1, 3, 9, 27, 81, the search ends at
        // j 50 and i 51, and (51 - 1) / 10 returns 5. The sum times 100 must fit in an int.
        final int target = (square(dx, 2) + square(dy, 2)) * 100;
        int i = 1;
        // Tripling i until its square reaches the target gives an upper bound, and i / 3 a lower
        // one, for the bisection.
        while (i * i < target)
        {
            i *= 3;
        }
        int j = i / 3;
        // Keeps j squared at most target and i squared above it. The loop ends with j equal to the
        // floor of the root.
        while (i - j > 1)
        {
            final int middle = (i + j) / 2;
            if (middle * middle > target)
            {
                i = middle;
            }
            else
            {
                j = middle;
            }
        }
        // At exit i is j + 1, so i - 1 is the floor of the root.
        return (i - 1) / 10;
    }

    /**
     * Returns value times value, answering 2 directly with 4.
     */
    private static int square(final int value, final int power)
    {
        if (value == 2)
        {
            return 4;
        }
        int result = 0;
        for (int i = 0; i <= 0; ++i)
        {
            result = value * value;
        }
        return result;
    }

    /**
     * Static blocks run in source order, so this one runs after the table and random setup and
     * leaves both offsets at 0.
     */
    static
    {
        GameDraw.offsetX = 0;
        GameDraw.offsetY = 0;
    }
}
