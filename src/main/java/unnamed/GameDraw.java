package unnamed;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

import midlet.GameCanvas;

/**
 * Static drawing and data helpers. Positions passed to the drawing methods are shifted by the
 * offset set with translate; widths and heights never are.
 */
public final class GameDraw
{
    private static int[] crcTable;
    private static final Random random;
    private static int mode;
    private static int offsetX;
    private static int offsetY;

    /**
     * Builds the lookup table for the standard reflected CRC-32 polynomial used by zlib and PNG.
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
        // Seeded from the clock, so random sequences differ between runs.
        random = new Random(System.currentTimeMillis());
        GameDraw.mode = -1;
    }

    /**
     * Checksums n2 bytes starting at index n. The register starts at all ones and is inverted at
     * the end, as CRC-32 requires.
     */
    public static int crc32(final byte[] array, final int n, final int n2)
    {
        int n3 = -1;
        for (int i = n; i < n2 + n; ++i)
        {
            // The & 0xFF drops the sign extension of the byte, so negative bytes index the table
            // correctly.
            n3 = (GameDraw.crcTable[(n3 ^ array[i]) & 0xFF] ^ n3 >>> 8);
        }
        return ~n3;
    }

    /**
     * Big-endian, matching getInt, so putInt followed by getInt at the same index returns the
     * value.
     */
    public static void putInt(final byte[] array, final int n, final int n2)
    {
        array[n] = (byte) (n2 >>> 24);
        array[n + 1] = (byte) (n2 >> 16);
        array[n + 2] = (byte) (n2 >> 8);
        array[n + 3] = (byte) n2;
    }

    public static int getInt(final byte[] array, final int n)
    {
        return (array[n] & 0xFF) << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF);
    }

    public static int randomInRange(final int n, final int n2)
    {
        // The shift clears the sign bit so the remainder is never negative. The range is
        // inclusive, e.g. (3, 5) gives 3, 4 or 5. n2 must not be below n, and n2 == n - 1 divides
        // by zero.
        return (GameDraw.random.nextInt() >>> 1) % (n2 - n + 1) + n;
    }

    /**
     * Rectangles are (x, y, width, height). The comparisons are strict, so rectangles that only
     * share an edge do not overlap: (0,0,10,10) and (10,0,5,5) give false.
     */
    public static boolean rectsOverlap(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8)
    {
        return n2 + n4 > n6 && n2 < n6 + n8 && n + n3 > n5 && n < n5 + n7;
    }

    public static byte[] loadResource(final String s)
    {
        ByteWriter release = null;
        InputStream inputStream = null;
        byte[] array = null;
        try
        {
            // Resolved through String's class, so a name without a leading '/' is looked up
            // relative to that class's package.
            inputStream = s.getClass().getResourceAsStream(s);
            release = new ByteWriter();
            int read;
            // Reads one byte at a time until read() returns -1.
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
            // Runs on success and failure alike. Any error, including a missing resource, makes
            // the method return null.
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

    public static Image createRgbImage(final int[] array, final int n, final int n2)
    {
        return Image.createRGBImage(array, n, n2, true);
    }

    public static Image createImage(final int n, final int n2)
    {
        return Image.createImage(n, n2);
    }

    public static Image loadImage(String s)
    {
        // The extension check ignores case, so "a.PNG" is used unchanged while "a" becomes
        // "a.png".
        if (!s.toLowerCase().endsWith(".png"))
        {
            s = String.valueOf(s) + ".png";
        }
        Image image = null;
        try
        {
            if (GameDraw.mode != -1)
            {
                image = Image.createImage(s);
            }
            else
            {
                image = Image.createImage(s);
            }
        }
        catch (Exception ex)
        {
            System.out.println("readImage(String pathName) error, no this image!!! " + s);
        }
        // null when the image could not be created.
        return image;
    }

    // Reads a UTF-16LE table resource: rows end in CR LF, cells split on comma or tab
    public static String[][] parseCsv(final String s)
    {
        return parseCsv(loadResource(s));
    }

    public static String[][] parseCsv(final byte[] data)
    {
        final ObjectList list = new ObjectList();
        final char[] array = {',', '\t'};
        final DataReader reader = new DataReader(data);
        // Skips the two-byte mark at the start of the file.
        reader.skip(2);
        while (reader.available() != 0)
        {
            final char[] array2 = array;
            final DataReader dataReader = reader;
            final ObjectList list2 = new ObjectList();
            final StringBuffer sb = new StringBuffer();
            char c = ' ';
            // Reads one row. A row ends at a carriage return or at end of data. A comma or tab
            // closes the current cell.
            nextChar:
            while (dataReader.available() != 0 && (c = (char) dataReader.readShortLE()) != '\r')
            {
                if (array2 != null)
                {
                    for (int i = 0; i < array2.length; ++i)
                    {
                        if (c == array2[i])
                        {
                            list2.add(sb.toString());
                            sb.delete(0, sb.length());
                            continue nextChar;
                        }
                    }
                }
                sb.append(c);
            }
            // The last cell is always added, so a blank line yields a row holding one empty
            // string.
            list2.add(sb.toString());
            // Skips the line feed that follows the carriage return, two bytes in UTF-16.
            if (dataReader.available() != 0 && c == '\r')
            {
                dataReader.skip(2);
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

    public static void translate(final int n, final int n2)
    {
        GameDraw.offsetX += n;
        GameDraw.offsetY += n2;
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

    public static void setClip(final int n, final int n2, final int n3, final int n4)
    {
        GameCanvas.graphics.setClip(n + GameDraw.offsetX, n2 + GameDraw.offsetY, n3, n4);
    }

    public static void setColor(final int color)
    {
        GameCanvas.graphics.setColor(color);
    }

    public static void drawRect(final int n, final int n2, final int n3, final int n4)
    {
        GameCanvas.graphics.drawRect(n + GameDraw.offsetX, n2 + GameDraw.offsetY, n3, n4);
    }

    public static void fillRect(final int n, final int n2, final int n3, final int n4)
    {
        GameCanvas.graphics.fillRect(n + GameDraw.offsetX, n2 + GameDraw.offsetY, n3, n4);
    }

    public static void drawLine(final int n, final int n2, final int n3, final int n4)
    {
        // Both endpoints are shifted, unlike the sizes passed to the rectangle methods.
        GameCanvas.graphics.drawLine(n + GameDraw.offsetX, n2 + GameDraw.offsetY, n3 + GameDraw.offsetX, n4 + GameDraw.offsetY);
    }

    public static void fillTriangle(final int n, final int n2, final int n3, final int n4, final int n5, final int n6)
    {
        GameCanvas.graphics.fillTriangle(n + GameDraw.offsetX, n2 + GameDraw.offsetY, n3 + GameDraw.offsetX, n4 + GameDraw.offsetY, n5 + GameDraw.offsetX, n6 + GameDraw.offsetY);
    }

    public static void fillScreen(final int n)
    {
        // Widens the clip to the full 240x320 area first so that an earlier clip cannot cut the
        // fill. The clip is left at full screen afterwards.
        setClip(0, 0, 240, 320);
        GameCanvas.graphics.setColor(n);
        fillRect(0, 0, 240, 320);
    }

    public static void drawString(final String s, final int n, final int n2, final int n3)
    {
        final int n4 = n + GameDraw.offsetX;
        final int n5 = n2 + GameDraw.offsetY;
        // Maps mode to Graphics anchors: 0 TOP|LEFT, 1 TOP|RIGHT, 2 BOTTOM|LEFT, 3 BOTTOM|RIGHT, 4
        // BASELINE|HCENTER, 5 TOP|HCENTER. Any other mode draws nothing.
        switch (n3)
        {
            case 0:
            {
                GameCanvas.graphics.drawString(s, n4, n5, 20);
                return;
            }
            case 1:
            {
                GameCanvas.graphics.drawString(s, n4, n5, 24);
                return;
            }
            case 2:
            {
                GameCanvas.graphics.drawString(s, n4, n5, 36);
                return;
            }
            case 3:
            {
                GameCanvas.graphics.drawString(s, n4, n5, 40);
                return;
            }
            case 4:
            {
                GameCanvas.graphics.drawString(s, n4, n5, 65);
                return;
            }
            case 5:
            {
                GameCanvas.graphics.drawString(s, n4, n5, 17);
                return;
            }
            default:
            {
                return;
            }
        }
    }

    public static void drawSubstring(final String s, final int n, final int n2, final int n3, final int n4, final int n5)
    {
        GameCanvas.graphics.drawSubstring(s, n, n2, n3 + GameDraw.offsetX, n4 + GameDraw.offsetY, 20);
    }

    public static void drawImage(final Image image, final int n, final int n2)
    {
        final int n3 = n + GameDraw.offsetX;
        final int n4 = n2 + GameDraw.offsetY;
        // Skips images lying wholly outside the 240x320 screen. The bounds are inclusive, so an
        // image whose edge touches the screen is still drawn.
        if (n3 <= 240 && n3 + image.getWidth() >= 0 && n4 <= 320 && n4 + image.getHeight() >= 0)
        {
            GameCanvas.graphics.drawImage(image, n3, n4, 20);
        }
    }

    public static void drawRegion(final Image image, final int n, final int n2, final int n3, final int n4, final byte b, final int n5, final int n6)
    {
        final int n7 = n5 + GameDraw.offsetX;
        final int n8 = n6 + GameDraw.offsetY;
        if (n7 <= 240 && n7 + n3 >= 0 && n8 <= 320 && n8 + n4 >= 0)
        {
            // Maps the flip code to Sprite transforms: 0 none, 1 TRANS_MIRROR, 2
            // TRANS_MIRROR_ROT180, 3 TRANS_ROT180. None of these swaps width and height, so the
            // cull above stays valid. Other codes draw nothing.
            switch (b)
            {
                case 0:
                {
                    GameCanvas.graphics.drawRegion(image, n, n2, n3, n4, 0, n7, n8, 20);
                    return;
                }
                case 1:
                {
                    GameCanvas.graphics.drawRegion(image, n, n2, n3, n4, 2, n7, n8, 20);
                    return;
                }
                case 2:
                {
                    GameCanvas.graphics.drawRegion(image, n, n2, n3, n4, 1, n7, n8, 20);
                    return;
                }
                case 3:
                {
                    GameCanvas.graphics.drawRegion(image, n, n2, n3, n4, 3, n7, n8, 20);
                    return;
                }
                default:
                {
                    return;
                }
            }
        }
    }

    public static void drawRgb(final int[] array, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final boolean b)
    {
        // Takes the position as given, without the translate offset. A negative position or an
        // empty size draws nothing rather than clipping.
        if (n3 >= 0 && n4 >= 0 && n5 > 0 && n6 > 0)
        {
            GameCanvas.graphics.drawRGB(array, 0, n2, n3, n4, n5, n6, b);
        }
    }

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
    public static void drawPackedRgb(final int[] array, final int n, final int n2)
    {
        final int n3 = n + GameDraw.offsetX;
        final int n4 = n2 + GameDraw.offsetY;
        if (n3 >= 0 && n4 >= 0)
        {
            // Pixels start at index 2, and the scan length is the stored width.
            GameCanvas.graphics.drawRGB(array, 2, array[0], n3, n4, array[0], array[1], true);
        }
    }

    public static int[] getPackedRgb(final Image image, final int n, final int n2, final int n3, final int n4)
    {
        final int[] array;
        // The array holds n3*n4 pixels plus the two size entries, e.g. 16x8 gives 130 ints.
        image.getRGB(array = new int[n3 * n4 + 2], 2, n3, n, n2, n3, n4);
        array[0] = n3;
        array[1] = n4;
        return array;
    }

    public static void resetClip()
    {
        // Height is 293, not the 320 used by fillScreen, so the bottom 27 rows stay outside the
        // clip.
        setClip(0, 0, 240, 293);
    }

    public static void drawRegionClipped(final Image image, final int n, final int n2, final int n3, final int n4, final byte b, final int n5, final int n6, final int n7, final int n8, final int n9, final int n10)
    {
        // Nothing is drawn and the clip is left untouched when the region and the window do not
        // overlap.
        if (rectsOverlap(n7, n8, n9, n10, n5, n6, n3, n4))
        {
            final int max = Math.max(n5, n7);
            final int max2 = Math.max(n6, n8);
            // Clips to the intersection. A 20x20 region at (10,10) inside a 15x40 window at (0,0)
            // gives clip (10,10,5,20).
            setClip(max, max2, Math.min(n5 + n3, n7 + n9) - max, Math.min(n6 + n4, n8 + n10) - max2);
            drawRegion(image, n, n2, n3, n4, b, n5, n6);
        }
    }

    public static void drawRegionAligned(final Image image, final int n, final int n2, final int n3, final int n4, final byte b, final int n5, final int n6, final int n7)
    {
        // Anchor: 0 top-left, 1 right edge at n5, 2 bottom edge at n6, 3 bottom-right, 4 centred.
        // Any other value draws nothing. The clip is left set to the drawn box.
        switch (n7)
        {
            case 0:
            {
                setClip(n5, n6, n3, n4);
                drawRegion(image, n, n2, n3, n4, b, n5, n6);
                return;
            }
            case 1:
            {
                setClip(n5 - n3, n6, n3, n4);
                drawRegion(image, n, n2, n3, n4, b, n5 - n3, n6);
                return;
            }
            case 2:
            {
                setClip(n5, n6 - n4, n3, n4);
                drawRegion(image, n, n2, n3, n4, b, n5, n6 - n4);
                return;
            }
            case 3:
            {
                setClip(n5 - n3, n6 - n4, n3, n4);
                drawRegion(image, n, n2, n3, n4, b, n5 - n3, n6 - n4);
                return;
            }
            case 4:
            {
                // Halves round down, so a width of 15 is shifted by 7.
                final int n8 = n3 >> 1;
                final int n9 = n4 >> 1;
                setClip(n5 - n8, n6 - n9, n3, n4);
                drawRegion(image, n, n2, n3, n4, b, n5 - n8, n6 - n9);
                break;
            }
            default:
            {}
        }
    }

    public static void drawRegionDefault(final Image image, final int n, final int n2, final int n3, final int n4, final byte b, final int n5, final int n6)
    {
        drawRegionAligned(image, n, n2, n3, n4, b, n5, n6, 0);
    }

    public static void drawImageAligned(final Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7)
    {
        // (n, n2) is the top-left of the wanted part of the image, and n3 by n4 is its size. The
        // whole image is shifted so that this part lands on the box, and the clip hides the rest.
        // For a 16x16 part at (32,0) drawn at (100,50) with anchor 0, the image goes to (68,50)
        // and the clip is (100,50,16,16).
        switch (n7)
        {
            case 0:
            {
                setClip(n5, n6, n3, n4);
                drawImage(image, n5 - n, n6 - n2);
                return;
            }
            case 1:
            {
                setClip(n5 - n3, n6, n3, n4);
                drawImage(image, n5 - n - n3, n6 - n2);
                return;
            }
            case 2:
            {
                setClip(n5, n6 - n4, n3, n4);
                drawImage(image, n5 - n, n6 - n2 - n4);
                return;
            }
            case 3:
            {
                setClip(n5 - n3, n6 - n4, n3, n4);
                drawImage(image, n5 - n - n3, n6 - n2 - n4);
                return;
            }
            case 4:
            {
                final int n8 = n3 >> 1;
                final int n9 = n4 >> 1;
                setClip(n5 - n8, n6 - n9, n3, n4);
                drawImage(image, n5 - n - n8, n6 - n2 - n9);
                break;
            }
            default:
            {}
        }
    }

    public static void drawImageDefault(final Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6)
    {
        drawImageAligned(image, n, n2, n3, n4, n5, n6, 0);
    }

    public static void drawImageAt(final Image image, final int n, final int n2)
    {
        drawImageDefault(image, 0, 0, image.getWidth(), image.getHeight(), n, n2);
    }

    public static int abs(final int n)
    {
        // Integer.MIN_VALUE stays negative, because its negation overflows.
        return (n >= 0) ? n : (-n);
    }

    public static int max(final int n, final int n2)
    {
        return Math.max(n, n2);
    }

    // Integer square root of the scaled sum of squares, found by bisection
    public static int distance(final int n, final int n2, final int n3, final int n4)
    {
        final int abs = Math.abs(n3 - n);
        final int abs2 = Math.abs(n4 - n2);
        if (abs == 0 && abs2 == 0)
        {
            return 0;
        }
        if (abs == 0)
        {
            return abs2;
        }
        if (abs2 == 0)
        {
            return abs;
        }
        // Scaling by 100 makes the root ten times the distance. For dx 3 and dy 4 this gives 2500,
        // whose root is 50, so the result is 5.
        final int n5 = (square(abs, 2) + square(abs2, 2)) * 100;
        int i = 1;
        // Triples until i squared reaches the target. The square of i overflows once i passes
        // 19683, so results hold only for distances up to about 1968.
        while (i * i < n5)
        {
            i *= 3;
        }
        // The previous power of three squared was below the target, so the root lies between j and
        // i.
        int j = i / 3;
        // Keeps j squared at most n5 and i squared above it. The loop ends with j equal to the
        // floor of the root.
        while (i - j > 1)
        {
            final int n6 = (i + j) / 2;
            if (n6 * n6 > n5)
            {
                i = n6;
            }
            else
            {
                j = n6;
            }
        }
        // i - 1 equals j here. Dividing by 10 truncates, so (1,1) apart gives 1.
        return (i - 1) / 10;
    }

    private static int square(final int n, final int n2)
    {
        if (n == 2)
        {
            return 4;
        }
        int n3 = 0;
        for (int i = 0; i <= 0; ++i)
        {
            n3 = n * n;
        }
        return n3;
    }

    static
    {
        GameDraw.offsetX = 0;
        GameDraw.offsetY = 0;
    }
}
