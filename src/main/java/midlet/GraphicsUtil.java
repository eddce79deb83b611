/*
 * Static helpers for drawing through GameDraw on a 240 by 320 screen, for collision probes over
 * 16-pixel map tiles, and for image transforms. Translucent fills share one cached ARGB buffer,
 * overlayPixels with its width and height, so fillTintRect and drawDimOverlay rebuild it whenever
 * they alternate sizes or colours. Collision probes read layer 3 of MapScreen.tileMap through
 * tileValueAt. scanCollision returns a pixel distance capped at its extent, or int sentinels for
 * tile value 11, and leaves the stopping cell in hitRow and hitCol.
 */
package midlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.AnimatedTile;
import unnamed.GameDraw;
import unnamed.ResourceLoader;
import unnamed.TiledSprite;
import unnamed.TileMap;

public final class GraphicsUtil {
    /** Blinking markers are hidden on every frame that is a multiple of this. */
    public static final int blinkPeriod = 2;
    /**
     * Each scale constant is value*1000/Timing.delay with integer division. For example, a delay
     * of 40 would give scaleOne 25 and halfScale 12.
     */
    public static final int scaleOne = toThousandths(1);
    public static final int scaleTwo = toThousandths(2);
    public static final int scaleThree = toThousandths(3);
    public static final int scaleFour = toThousandths(4);
    public static final int scaleFive = toThousandths(5);
    public static final int scaleNine = toThousandths(9);
    public static final int halfScale = scaleOne >> 1;
    /**
     * Element 0 doubles as the record of the cached colour and alpha, so the cache is only valid
     * while every element holds the same packed value.
     */
    public static int[] overlayPixels;
    private static int overlayWidth = 0;
    private static int overlayHeight = 0;
    /**
     * The cell where scanCollision last stopped while looking for tile 11, or tile 3 in mode 0.
     * Other calls leave these unchanged.
     */
    public static int hitRow;
    public static int hitCol;

    /**
     * Inclusive one-dimensional overlap, so touching spans count: start 0 length 10 against start
     * 10 length 5 gives 10 >= 10 and 0 <= 15, which is true.
     */
    public static boolean rectOverlap(int aStart, int aLen, int bStart, int bLen) {
        return aStart + aLen >= bStart && aStart <= bStart + bLen;
    }

    /**
     * Draws two nested outlines at a fixed left of 53 and width 134. Layer 0 is (53, y, 134, h)
     * and layer 1 is (52, y-1, 136, h+2).
     */
    public static void drawBorder(int x, int y, int w, int h, int color) {
        int layer = 0;
        while (layer < 2) {
            int offset = layer;
            GameDraw.drawRect(53 - offset, y - offset, 134 + (layer << 1), h + (layer << 1));
            layer++;
        }
    }

    /**
     * The nine outline draws cover the 3 by 3 block of offsets around (x, y), centre included. The
     * final draw in textColor covers the centre copy, leaving a one-pixel halo.
     */
    public static void drawOutlinedText(String text, int x, int y, boolean outlined, int outlineColor, int textColor, int anchor) {
        GameDraw.setColor(outlineColor);
        for (int dx = x - 1; dx <= x + 1; dx++) {
            for (int dy = y - 1; dy <= y + 1; dy++) {
                GameDraw.drawString(text, dx, dy, anchor);
            }
        }
        GameDraw.setColor(textColor);
        GameDraw.drawString(text, x, y, anchor);
    }

    /**
     * Draws a small red arrow in the fixed column band 225 to 234 at height y. Directions 0 and 5
     * point up, 1 and 6 down, 2 and 7 left, and 3 and 8 right. Direction 4 and any other value
     * draw nothing.
     */
    public static void drawDirectionArrow(int x, int y, int size, int direction) {
        GameDraw.setColor(0xFF0000);
        switch (direction) {
            case 0:
                GameDraw.fillRect(231, y, 1, 1);
                GameDraw.fillRect(230, y + 1, 3, 1);
                GameDraw.fillRect(229, y + 2, 5, 1);
                return;
            case 1:
                GameDraw.fillRect(229, y, 5, 1);
                GameDraw.fillRect(230, y + 1, 3, 1);
                GameDraw.fillRect(231, y + 2, 1, 1);
                return;
            case 2:
                GameDraw.fillRect(229, y, 2, 6);
                GameDraw.fillRect(227, y + 1, 2, 4);
                GameDraw.fillRect(225, y + 2, 2, 2);
                return;
            case 3:
                GameDraw.fillRect(229, y, 2, 6);
                GameDraw.fillRect(231, y + 1, 2, 4);
                GameDraw.fillRect(233, y + 2, 2, 2);
                return;
            case 4:
            default:
                return;
            case 5:
                GameDraw.fillRect(231, y, 2, 2);
                GameDraw.fillRect(230, y + 2, 4, 2);
                GameDraw.fillRect(229, y + 4, 6, 2);
                return;
            case 6:
                GameDraw.fillRect(229, y, 6, 2);
                GameDraw.fillRect(230, y + 2, 4, 2);
                GameDraw.fillRect(231, y + 4, 2, 2);
                return;
            case 7:
                GameDraw.fillRect(229, y, 1, 5);
                GameDraw.fillRect(228, y + 1, 1, 3);
                GameDraw.fillRect(227, y + 2, 1, 1);
                return;
            case 8:
                GameDraw.fillRect(229, y, 1, 5);
                GameDraw.fillRect(230, y + 1, 1, 3);
                GameDraw.fillRect(231, y + 2, 1, 1);
        }
    }

    public static void fillTintRect(int x, int y, int w, int h, int color, int alpha) {
        if (w > 0 && h > 0) {
            // Rebuilds the buffer when it is missing, when the size changed, or when element 0 no
            // longer holds this colour and alpha. color must fit in 24 bits and alpha in 0 to 255;
            // otherwise the masked comparison never matches and the buffer is rebuilt on every
            // call.
            if (overlayPixels == null || w != overlayWidth || h != overlayHeight || color != (overlayPixels[0] & 0xffffff) || alpha != overlayPixels[0] >>> 24) {
                overlayPixels = new int[w * h];
                int packed = alpha << 24 | color;
                for (int i = 0; i < overlayPixels.length; i++) {
                    overlayPixels[i] = packed;
                }
                overlayWidth = w;
                overlayHeight = h;
            }
            // The clip stays set to this rectangle after the call. drawRgb with processAlpha true
            // blends the packed alpha over what is already drawn.
            GameDraw.setClip(x, y, w, h);
            GameDraw.drawRgb(overlayPixels, 0, w, x, y, w, h, true);
        }
    }

    public static void drawDimOverlay(int color, int alpha) {
        // Shares the tint cache with fillTintRect but keeps only a 240 by 40 strip of 9600 pixels,
        // drawn eight times to cover the 320 rows. Alternating with differently sized tints
        // therefore forces a rebuild each time.
        if (overlayPixels == null || 240 != overlayWidth || 40 != overlayHeight || color != (overlayPixels[0] & 0xffffff) || alpha != overlayPixels[0] >>> 24) {
            overlayPixels = new int[9600];
            int packed = alpha << 24 | color;
            for (int i = 0; i < overlayPixels.length; i++) {
                overlayPixels[i] = packed;
            }
            overlayWidth = 240;
            overlayHeight = 40;
        }
        for (int band = 0; band < 8; band++) {
            GameDraw.setClip(0, 0 + band * 40, 240, 40);
            GameDraw.drawRgb(overlayPixels, 0, 240, 0, 0 + band * 40, 240, 40, true);
        }
    }

    public static void drawFrameBox(int x, int y, int w, int h, int color) {
        GameDraw.setClip(x, y, w, h);
        GameDraw.setColor(color);
        GameDraw.fillRect(x, y, w, h);
    }

    /**
     * The clip is one pixel wider and taller because the drawRect outline spans w+1 by h+1 pixels;
     * without this, the right and bottom edges would be cut off.
     */
    public static void drawShadowBox(int x, int y, int w, int h, int color) {
        int shift = 1;
        GameDraw.setClip(x, y, w + shift, h + shift);
        GameDraw.setColor(color);
        GameDraw.drawRect(x, y, w, h);
    }

    /**
     * Fills (x, y, 112, 8) and then (x-1, y+1, 114, 6) in colour 0x9B744A. The result is a bar
     * whose ends stick out one pixel except on its top and bottom rows.
     */
    public static void drawSideMarker(int x, int y, int w, int h, int color, int flag) {
        GameDraw.setColor(0x9B744A);
        for (int k = 0; k < 2; k++) {
            GameDraw.fillRect(x - k, y + k, 112 + (k << 1), 8 - (k << 1));
        }
    }

    /**
     * Only resets the clip to the full 240 by 320 screen; nothing is painted.
     */
    public static void clearScreen() {
        GameDraw.setClip(0, 0, 240, 320);
    }

    /**
     * The loop body runs once and outlines a 111 by 5 rectangle at (x, y), which drawRect makes
     * 112 by 6 pixels.
     */
    public static void drawAlertBar(int x, int y, int w, int h, int color, int flag) {
        GameDraw.setColor(0xD4AF80);
        for (int k = 0; k <= 0; k++) {
            GameDraw.drawRect(x, y, 111, 5);
        }
    }

    /**
     * Probes one step left and one step right of x, skipping offset 0, and returns the smaller
     * scanCollision result. Mode 0 looks for tile value 1 and every other mode looks for -1.
     */
    public static int nearestHorizontalCollision(int x, int y, int step, int extent, int mode) {
        int best = Integer.MAX_VALUE;
        int tile = mode == 0 ? 1 : -1;
        for (int i = -1; i < 2; i++) {
            if (i != 0) {
                int hit = scanCollision(x + i * step, y, extent, mode, tile);
                if (hit < best) {
                    best = hit;
                }
            }
        }
        return best;
    }

    public static int nearestVerticalCollision(int x, int y, int range, int extent, int mode, int unused) {
        // Samples range/16 + 1 heights spaced 16 pixels upward from y and keeps the smallest
        // result of a scan for tile value 1. For example, range 40 gives offsets 0, 16 and 32.
        int steps = range / 16 + 1;
        int bestEven = Integer.MAX_VALUE;
        int bestOdd = Integer.MAX_VALUE;
        for (int i = 0; i < steps; i++) {
            int dy;
            int offset;
            if ((offset = i << 4) > range) {
                dy = range;
            } else {
                dy = offset;
            }
            if (i % 2 == 0) {
                int hit = scanCollision(x, y - dy, extent, mode, 1);
                if (bestEven > hit) {
                    bestEven = hit;
                }
            } else {
                int hit = scanCollision(x, y - dy, extent, mode, 1);
                if (bestOdd > hit) {
                    bestOdd = hit;
                }
            }
        }
        return Math.min(bestEven, bestOdd);
    }

    public static int tileToPixel(int tile) {
        return tile << 4;
    }

    public static int tileOrigin(int tile) {
        return tile << 4;
    }

    /**
     * Division truncates toward zero, so pixels -15 to 15 all give tile 0. Tiles map back with a
     * shift by 4, so tile 3 is pixel 48.
     */
    public static int pixelToTile(int pixel) {
        return pixel / 16;
    }

    public static int pixelToTileIndex(int pixel) {
        return pixel / 16;
    }

    /**
     * Measures free pixels from (x, y) up to extent. Mode 0 scans rows upward, 1 rows downward, 2
     * columns leftward and 3 columns rightward. A scan stops on the first cell holding tile or at
     * the map edge. For tile 11, Integer.MAX_VALUE means the cell was found and Integer.MIN_VALUE
     * means it was not.
     */
    public static int scanCollision(int x, int y, int extent, int mode, int tile) {
        if (y < 0) {
            y = 0;
        }
        int startY = y;
        int startRow = y / 16;
        int row = startRow;
        int startX = x;
        int startCol = x / 16;
        int col = startCol;
        int edge = 0;
        switch (mode) {
            case 0: {
                int probeRow;
                // Rows are only skipped while above row 0, so the upward scan never reads a
                // negative row, even when y - extent is negative.
                edge = probeRow = (y - extent) / 16;
                int r = row;
                while (r >= edge) {
                    int t = tileValueAt(r, col);
                    if (r > 0 && t != tile) {
                        r--;
                        continue;
                    }
                    if (t == 11 && tile == 11) {
                        hitRow = r;
                        hitCol = col;
                        if (r < 0) {
                            return Integer.MIN_VALUE;
                        }
                        return Integer.MAX_VALUE;
                    }
                    if (t == 3 && tile == 3) {
                        hitRow = r;
                        hitCol = col;
                        if (r < 0) {
                            return Integer.MIN_VALUE;
                        }
                        return Integer.MAX_VALUE;
                    }
                    // Reaching row 0 without a match returns the distance to the map top, capped
                    // at extent.
                    if (r == 0 && t != tile) {
                        if (y > extent) {
                            return extent;
                        }
                        return y;
                    }
                    int unusedRow = r;
                    // The gap from y to the bottom of the matched row: y 100 with a match in row 4
                    // gives 100 - (64 + 16) = 20.
                    return y - ((r << 4) + 16);
                }
                break;
            }
            case 1: {
                int probeRow;
                // Downward scans ignore tile and stop on the first row below the start that holds
                // 1 or 2. For example, y 100 (row 6) with row 7 matching gives 112 - 100 - 1 = 11.
                edge = probeRow = (y + extent) / 16;
                for (int r = row + 1; r <= edge; r++) {
                    int t;
                    if ((t = tileValueAt(r, col)) == 1 || t == 2) {
                        int unusedRow = r;
                        return (r << 4) - y - 1;
                    }
                }
                break;
            }
            case 2: {
                int probeCol;
                int minCol = probeCol = (x - extent) / 16;
                int c = col - 1;
                while (c >= minCol) {
                    if (c > 0 && tileValueAt(row, c) != tile) {
                        c--;
                        continue;
                    }
                    if (tile == 11) {
                        hitRow = row;
                        hitCol = c;
                        if (c < 0 || tileValueAt(row, c) != tile) {
                            return Integer.MIN_VALUE;
                        }
                        return Integer.MAX_VALUE;
                    }
                    int dist;
                    if (c == 0 && tileValueAt(row, c) != tile) {
                        int unusedCol = c;
                        int edgeDist;
                        // At column 0 with no match, the left map edge is pixel 0, so the distance
                        // is x capped at extent. Otherwise it is the gap to the right edge of the
                        // matched column.
                        dist = (edgeDist = x - (c << 4)) > extent ? extent : edgeDist;
                    } else {
                        int unusedCol = c;
                        dist = x - ((c << 4) + 16);
                    }
                    int unusedDist = dist;
                    return dist;
                }
                // When the scan starts in column 0 the loop never runs, so the result is extent
                // when x exceeds it and 0 otherwise. For example, x 10 with extent 20 gives 0.
                if (col - 1 < 0) {
                    if (extent < x) {
                        return extent;
                    }
                    return 0;
                }
                break;
            }
            case 3: {
                int probeCol;
                int maxCol = probeCol = (x + extent) / 16;
                int c = col + 1;
                while (c <= maxCol) {
                    // MapScreen.gridRows bounds the column index here, so the rightward scan also
                    // stops at that column even without a match.
                    if (c < MapScreen.gridRows && tileValueAt(row, c) != tile) {
                        c++;
                        continue;
                    }
                    if (tile == 11) {
                        hitRow = row;
                        hitCol = c;
                        if (c >= MapScreen.gridRows) {
                            return Integer.MIN_VALUE;
                        }
                        return Integer.MAX_VALUE;
                    }
                    int unusedCol = c;
                    // The gap to the left edge of the stopping column: x 100 stopping in column 8
                    // gives 128 - 100 - 1 = 27.
                    return (c << 4) - x - 1;
                }
                break;
            }
        }
        // For a scan that ran out of range, tile 11 gives Integer.MIN_VALUE unless the last row of
        // a downward scan holds 11 under the start column. Every other tile gives extent.
        if (tile == 11) {
            if (mode == 1 && tileValueAt(edge, col) == 11) {
                hitRow = edge;
                hitCol = col;
                return Integer.MAX_VALUE;
            }
            return Integer.MIN_VALUE;
        }
        return extent;
    }

    /**
     * Every row is cleared up to grid[0].length, so each row must be at least as long as the
     * first. An empty outer array is left untouched.
     */
    public static void clearByteGrid(byte[][] grid) {
        for (int r = 0; r < grid.length; r++) {
            for (int c = 0; c < grid[0].length; c++) {
                grid[r][c] = 0;
            }
        }
    }

    public static void clearIntArray(int[] values) {
        for (int i = 0; i < values.length; i++) {
            values[i] = 0;
        }
    }

    public static void clearByteArray(byte[] values) {
        for (int i = 0; i < values.length; i++) {
            values[i] = 0;
        }
    }

    /**
     * Converts a pixel to a row and column of 16-pixel tiles; x 40, y 20 reads row 1, column 2 of
     * layer 3.
     */
    public static int tileValueAtPixel(int x, int y) {
        TileMap tileMap = MapScreen.tileMap;
        int pixelY = y;
        int row = y / 16;
        int pixelX = x;
        int col = x / 16;
        return tileMap.getLayerValue(3, row, col);
    }

    /**
     * The first argument is used as the row and the second as the column; the scans above call it
     * as (row, col).
     */
    public static int tileValueAt(int x, int y) {
        return MapScreen.tileMap.getLayerValue(3, x, y);
    }

    /**
     * Only 11 and the empty values 0, 12 and 4 count as not solid. Every other value, negatives
     * included, is solid.
     */
    public static boolean isSolidTile(int tile, int side) {
        if (tile == 11) {
            return false;
        }
        if (isEmptyTile(tile)) {
            return false;
        }
        return true;
    }

    public static boolean isEmptyTile(int tile) {
        if (tile == 0 || tile == 12 || tile == 4) {
            return true;
        }
        return false;
    }

    /**
     * Returns the digits of |value| from index from through index to, counting 0 at the most
     * significant digit, as a number. For example, 12345 with 1 and 3 gives 234. Integer.MIN_VALUE
     * marks to past the last digit or from below 0. Leading zeros in the window vanish, so 10045
     * with 1 and 2 gives 0.
     */
    public static int extractDigits(int value, int from, int to) {
        int digit;
        int absValue = Math.abs(value);
        String text = String.valueOf(absValue);
        int length;
        int low = (length = text.length()) - from; // start digit
        int high = length - to; // end digit
        int place = 10;
        int count = 0;
        int pos = 1;
        int sum = 0;
        if (high < 1 || low > length) {
            return Integer.MIN_VALUE;
        }
        do {
            digit = Math.abs(absValue % 10);
            if (high <= pos && low >= pos) {
                if (count == 0) {
                    sum += digit;
                } else {
                    sum += digit * place;
                    place *= 10;
                }
                count++;
            }
            absValue /= 10;
            pos++;
        } while (absValue != 0);
        return sum;
    }

    /**
     * Each tile loader appends ".j10" to the resource name before building the TiledSprite.
     */
    public static AnimatedTile loadTileSet(String res) {
        return new AnimatedTile(new TiledSprite(new StringBuffer().append(res).append(".j10").toString(), null));
    }

    public static AnimatedTile wrapTileSet(TiledSprite imageBank) {
        return new AnimatedTile(imageBank);
    }

    public static TiledSprite openTileFile(String res) {
        return new TiledSprite(new StringBuffer().append(res).append(".j10").toString(), null);
    }

    public static TiledSprite openTileFileWithNames(String res, String[] names, int[][] layout, byte[] pixels) {
        return new TiledSprite(new StringBuffer().append(res).append(".j10").toString(), null, names, layout, pixels);
    }

    public static TiledSprite openTileFileData(String res, int[][] layout, byte[] pixels) {
        return new TiledSprite(new StringBuffer().append(res).append(".j10").toString(), null, layout, pixels);
    }

    /**
     * Scales both sides by the single factor newWidth/newHeight, so a 100 by 50 image with (3, 2)
     * becomes 150 by 75. The resulting sizes must be positive because they divide the step.
     */
    public static Image scaleImage(Image image, int newWidth, int newHeight) {
        int destWidth = image.getWidth() * newWidth / newHeight;
        int destHeight = image.getHeight() * newWidth / newHeight;
        int targetW = destWidth;
        Image image1 = image;
        int width = image.getWidth();
        int height = image1.getHeight();
        Image image2;
        Graphics graphics = (image2 = GameDraw.createImage(targetW, height)).getGraphics();
        int stepX;
        // Nearest-neighbour sampling in 16.16 fixed point. Each destination column shows source
        // column fracX >> 16 through a one-pixel clip, starting half a step in so samples land on
        // column centres. Anchor 20 is TOP | LEFT, and the second pass repeats this over rows.
        int fracX = ((stepX = (width << 16) / targetW) / 2);
        for (int dx = 0; dx < targetW; dx++) {
            graphics.setClip(dx, 0, 1, height);
            graphics.drawImage(image1, dx - (fracX >> 16), 0, 20);
            fracX += stepX;
        }
        Image image3;
        Graphics graphics1 = (image3 = GameDraw.createImage(targetW, destHeight)).getGraphics();
        int stepY;
        int fracY = ((stepY = (height << 16) / destHeight) / 2);
        for (int dy = 0; dy < destHeight; dy++) {
            graphics1.setClip(0, dy, targetW, 1);
            graphics1.drawImage(image2, 0, dy - (fracY >> 16), 20);
            fracY += stepY;
        }
        return image3;
    }

    public static void blurRegion(Image image, int x, int y, int width, int height, int radius, int strength, int iterations) {
        int[] rgbData;
        // chunkSize is how many rows of this width fit in a buffer the size of the image. A taller
        // height is drawn in chunks of chunkSize - 1 rows, and each chunk re-reads the image's
        // pixels from the start.
        int chunkSize = (rgbData = new int[image.getWidth() * image.getHeight()]).length / width;
        int i = 0;
        int doneRows = 0;
        while (i == 0) {
            int chunkRows;
            if ((chunkRows = height - doneRows) > chunkSize) {
                chunkRows = chunkSize - 1;
            } else {
                i = 1;
            }
            int chunkSize2 = width * chunkRows;
            int[] rgb = GameDraw.getRgb(image);
            int passes = 2;
            int mixA = 0;
            int weight = 116;
            int[] work = rgb;
            int count = chunkSize2;
            int accA = 0;
            int accB = 0;
            int accR = 0;
            int accG = 0;
            // smoothing pass over packed red/blue and green channels, walking backwards
            if ((passes & 2) == 2) {
                // Backward exponential smoothing: each channel becomes pixel + (acc - pixel) * 116
                // / 128. Red and blue share one int under mask 0xff00ff, and 0xff00ff * 116 =
                // 1,938,584,460 stays below 2^31. Alpha is dropped. For example, red 200 after a
                // zero accumulator becomes 200 - 182 = 18.
                for (int p = count - 1; p >= 0; p--) {
                    int px;
                    int rb = (px = work[p]) & 0xff00ff;
                    int g = px & 0xff00;
                    accR = rb + ((accR - rb) * weight >> 7) & 0xff00ff;
                    accG = g + ((accG - g) * weight >> 7) & 0xff00;
                    work[p] = accR | accG;
                }
            }
            if ((passes & 3) == 3) {
                for (int p = 0; p < count; p++) {
                    int px;
                    int r = (px = work[p]) & 0xff0000;
                    int g = px & 0xff00;
                    int b = px & 0xff;
                    accA = r + ((accA - r) * weight >> 7);
                    accG = g + ((accG - g) * weight >> 7);
                    accB = b + ((accB - b) * weight >> 7);
                    int gray;
                    work[p] = accA + ((((gray = (accA >> 16) + (accG >> 8) + accB + 16 >> 2) << 16) - accA) * mixA >> 7)
                            & 0xff0000 | accG + (((gray << 8) - accG) * mixA >> 7) & 0xff00 | accB + ((gray - accB) * mixA >> 7);
                }
            }
            GameDraw.drawRgb(rgb, 0, width, 0, doneRows + 0, width, chunkRows, false);
            doneRows += chunkRows;
        }
    }

    private static int toThousandths(int value) {
        return value * 1000 / Timing.delay;
    }

    /**
     * Truncates toward zero: percentOf(7, 50) is 3 and percentOf(-7, 50) is -3.
     */
    public static int percentOf(int value, int percent) {
        return value * percent / 100;
    }

    public static int[][] parseHexGrid(String[][] rows) {
        int[][] grid = new int[rows.length][];
        for (int i1 = 0; i1 < rows.length; i1++) {
            grid[i1] = new int[rows[i1].length];
            for (int i2 = 0; i2 < rows[i1].length; i2++) {
                // Each cell is parsed as base 16. Ragged rows keep their own lengths, and a
                // non-hex string throws NumberFormatException.
                grid[i1][i2] = Integer.parseInt(rows[i1][i2], 16);
            }
        }
        return grid;
    }

    public static short[] parseShortArray(String[] ss) {
        short[] values = new short[ss.length];
        for (int i = 0; i < ss.length; i++) {
            values[i] = Short.parseShort(ss[i]);
        }
        return values;
    }

    public static Image silhouetteImage(Image image, int color) {
        int[] pixels = GameDraw.getRgb(image);
        for (int i = 0; i < pixels.length; i++) {
            // Any pixel with non-zero RGB becomes opaque black whatever its alpha; pixels with
            // all-zero RGB keep their value.
            if ((pixels[i] & 0xffffff) != 0) {
                pixels[i] = 0xFF000000;
            }
        }
        return GameDraw.createRgbImage(pixels, image.getWidth(), image.getHeight());
    }

    public static Image recolorImage(Image image, int color) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = GameDraw.getRgb(image);
        // The top-left pixel is the background key, and exact matches become fully transparent 0.
        int bgColor = pixels[0];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (pixels[y * width + x] == bgColor) {
                    pixels[y * width + x] = 0;
                } else {
                    // Keeps the alpha byte and replaces RGB with color, which must fit in 24 bits
                    // or its upper bits merge into the alpha.
                    pixels[y * width + x] = pixels[y * width + x] >> 24 << 24 | color;
                }
            }
        }
        return GameDraw.createRgbImage(pixels, width, height);
    }

    public static Image grayscaleImage(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = GameDraw.getRgb(image);
        int background = pixels[0];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (pixels[y * width + x] == background) {
                    pixels[y * width + x] = 0;
                } else {
                    int pixel;
                    // Luma weights per thousand, with each term truncated separately, so white 255
                    // gives 76 + 149 + 29 = 254.
                    int gray = (pixel = pixels[y * width + x] >> 16 & 0xff) * 299 / 1000 + (pixels[y * width + x] >> 8 & 0xff) * 587 / 1000 + (pixels[y * width + x] & 0xff) * 114 / 1000;
                    pixels[y * width + x] = pixels[y * width + x] >> 24 << 24 | gray << 16 | gray << 8 | gray;
                }
            }
        }
        return GameDraw.createRgbImage(pixels, width, height);
    }

    public static byte[] readResource(String path, String name) {
        ResourceLoader loader;
        return (loader = new ResourceLoader(path)).readResource(name);
    }

    public static void drawLines(Graphics graphics, String[] lines, int x, int y, int width, int height) {
        graphics.setColor(0xFFFFFF);
        for (int i = 0; i < lines.length; i++) {
            // Anchor 17 is TOP | HCENTER, so the lines are centred on x 120 from y 110, 30 pixels
            // apart, in white.
            graphics.drawString(lines[i], 120, 110 + i * 30, 17);
        }
    }

    public static void tileImageRow(Image image, int offsetX, int y) {
        if (image == null) {
            return;
        }
        GameDraw.resetClip();
        // Starts at -offsetX modulo the image width and repeats across 240 pixels. For example,
        // offset 50 with width 32 draws at -18, 14, 46 and so on up to 238. A negative offset
        // starts right of 0.
        for (int x = -offsetX % image.getWidth(); x < 240; x += image.getWidth()) {
            GameDraw.drawImage(image, x, y);
        }
    }

    /**
     * Needs a non-null image. Each column draws down from the wrapped start y until a drawn top
     * reaches 293. For example, height 64 and offsetY 10 draw at -10, 54, 118, 182, 246 and 310.
     */
    public static void tileImageGrid(Image image, int offsetX, int offsetY) {
        GameDraw.resetClip();
        int x = -offsetX % image.getWidth();
        int y = -offsetY % image.getHeight();
        while (x < 240) {
            GameDraw.drawImage(image, x, y);
            while (y < 293) {
                y += image.getHeight();
                GameDraw.drawImage(image, x, y);
            }
            x += image.getWidth();
            y = -offsetY % image.getHeight();
        }
    }
}
