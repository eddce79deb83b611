/*
 * Parses a binary sprite description into points, cells and frames, loads the atlas images it
 * names and draws frame parts by copying rectangular regions of those images. Construction runs
 * parse and then loads each atlas through a static cache shared by all instances, optionally
 * recoloring PNG palettes first; release gives those cache references back. Drawing and the query
 * methods first turn a frame id into an array position with searchFrame and resolveFrame. They
 * then read the raw arrays through getFrameValue, getSubPartValue and getCellValue, which turn
 * stored point indices into coordinates. Positions are measured against a base point, so callers
 * place a sprite by passing the screen location of that point.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * 圖集形式的Sprite解析與繪圖
 */
public final class TiledSprite {
    /**
     * Full atlas paths; after recoloring, an entry holds the cache key of the recolored image, so
     * release finds the right record.
     */
    private String[] imagePaths;
    /**
     * Flat x,y pairs; the other arrays store point indices i that read points[2i] and
     * points[2i+1].
     */
    private short[] points;
    /**
     * Two point indices; the first is the base point that drawing and query coordinates are
     * measured from.
     */
    private short[] baseIndices;
    /**
     * Per cell, groups of 5 shorts for each piece: flip, image index, then point indices for
     * source position, size and offset within the cell.
     */
    private short[][] cells;
    /**
     * Per cell, the width then the height of the area its pieces cover, computed in parse.
     */
    private short[] bounds;
    /**
     * Per frame: [0] a single header of flip, id and link id; [1] parts as flip, a byte value,
     * position point index and cell index; [2] each part's triples of a byte and two point
     * indices. [1] and [2] stay null when the link id is not -1.
     */
    private short[][][][] frames;
    private Image[] images;
    /**
     * Clip rectangle of the last drawFrame call, kept between calls.
     */
    private int drawX;
    private int drawY;
    private int boundX;
    private int boundY;
    private String basePath;
    private ResourceLoader loader = null;
    /**
     * Shared flat list of three-entry records: path or cache key, Integer reference count and
     * Image. Record n starts at position 3n.
     */
    private static ObjectList imageCache = new ObjectList();

    public TiledSprite(String name, ResourceLoader loader) {
        this.loader = loader;
        // Loads every atlas as is, without recoloring.
        parse(name);
        loadPatched(null, null, null);
    }

    /**
     * @param name 讀取名稱
     * @param loader 資源提供器
     * @param patchNames 要修改顏色的圖片檔名
     * @param colors 替換顏色
     * @param ids 修改物件ID
     */
    public TiledSprite(String name, ResourceLoader loader, String[] patchNames, int[][] colors, byte[] ids) {
        this.loader = loader;
        parse(name);
        // An image whose file name after the last '/' equals patchNames[j] gets colors[j] and is
        // cached under a key that includes ids[j]; the others load unchanged.
        loadPatched(patchNames, colors, ids);
    }

    /**
     * @param name 讀取名稱
     * @param loader 資源提供器
     * @param colors 替換顏色
     * @param ids 修改物件ID
     */
    public TiledSprite(String name, ResourceLoader loader, int[][] colors, byte[] ids) {
        this.loader = loader;
        parse(name);
        // Recolors by image position: image i gets colors[i] and ids[i], so both arrays need an
        // entry for each atlas.
        reloadPatched(colors, ids);
    }

    /**
     * Drops every record whatever its reference count; later loads read the images again.
     */
    public static void clearCache() {
        imageCache.clear();
    }

    /**
     * Clears the parsed data and gives back one cache reference per atlas; each call decrements
     * the counts again, so it belongs once per sprite.
     */
    public final void release() {
        bounds = null;
        baseIndices = null;
        points = null;
        cells = null;
        frames = null;
        images = null;

        for (int i = 0; i < imagePaths.length; i++) {
            int index = findCachedIndex(imagePaths[i]);
            int refCount;
            if ((refCount = getCachedRefCount(index)) == 1) {
                // 移除名稱、參考數與圖片三筆資料
                for (int j = 0; j < 3; ++j) {
                    // Removing at index * 3 three times works because each removal shifts the next
                    // entry of the record into that position.
                    imageCache.removeAt(index * 3);
                }
            } else {
                // Other sprites still use the image, so only the count drops.
                setCachedRefCount(refCount - 1, index);
            }
        }

        imagePaths = null;
    }

    private void parse(String name) {
        DataReader reader;
        // Without a loader the bytes come from GameDraw.loadResource.
        if (loader == null) {
            reader = new DataReader(GameDraw.loadResource(name));
        } else {
            reader = new DataReader(loader.readResource(name));
        }

        // The first 9 bytes are skipped unread.
        reader.skip(9);
        char[] chars = name.toCharArray();
        int bas24dirIdx = 0;

        int i;
        // Atlas names are resolved in the description's directory; when the name contains a '/',
        // basePath is the text up to and including the last one.
        for (i = chars.length - 1; i >= 0; --i) {
            if (chars[i] == '/') {
                bas24dirIdx = i;
                break;
            }
        }

        this.basePath = name.substring(0, bas24dirIdx + 1);
        // The image count is one unsigned byte, so there are at most 255 atlases.
        i = reader.readUnsignedByte();
        this.imagePaths = new String[i];

        String atlasName;
        for (i = 0; i < this.imagePaths.length; ++i) {
            atlasName = "";
            // Each name is a length in characters, 6 skipped bytes, then one little-endian 16-bit
            // value per character.
            bas24dirIdx = reader.readUnsignedByte();
            reader.skip(6);

            for (int j = 0; j < bas24dirIdx; ++j) {
                atlasName = atlasName + (char) reader.readShortLE();
            }

            // Example: for name "a/b.dat" and atlas name "c", the path is "a/c.png".
            String path = this.basePath + atlasName + ".png";
            this.imagePaths[i] = path;
        }

        // The stored count is of points, so the array holds twice as many shorts, for x and y.
        this.points = new short[reader.readShortLE() << 1];

        int j;
        for (i = 0; i < this.points.length; ++i) {
            this.points[i] = reader.readShortLE();
        }

        this.baseIndices = new short[2];

        for (i = 0; i < this.baseIndices.length; ++i) {
            this.baseIndices[i] = reader.readShortLE();
        }

        int k;
        // Each cell starts with a piece count byte, followed by that many records of two unsigned
        // bytes and three little-endian shorts.
        this.cells = new short[reader.readShortLE()][];

        for (i = 0; i < this.cells.length; ++i) {
            this.cells[i] = new short[reader.readUnsignedByte() * 5];

            for (j = 0; j < this.cells[i].length / 5; ++j) {
                this.cells[i][j * 5] = (short) reader.readUnsignedByte();
                this.cells[i][j * 5 + 1] = (short) reader.readUnsignedByte();
                this.cells[i][j * 5 + 2] = reader.readShortLE();
                this.cells[i][j * 5 + 3] = reader.readShortLE();
                this.cells[i][j * 5 + 4] = reader.readShortLE();
            }
        }

        this.bounds = new short[this.cells.length << 1];

        // bounds take the largest offset + size over a cell's pieces, starting from 0; e.g. pieces
        // at offset (0,0) with size (16,8) and at offset (8,4) with size (16,16) give width 24 and
        // height 20.
        for (i = 0; i < this.cells.length; ++i) {
            short maxRight = 0;
            short baseX = 0;

            for (j = 0; j < getCellCount(i); ++j) {
                k = getCellValue(i, j, (byte) 7);
                int cellY = getCellValue(i, j, (byte) 8);
                short w = getCellValue(i, j, (byte) 5);
                short h = getCellValue(i, j, (byte) 6);
                if (k + w > maxRight) {
                    maxRight = (short) (k + w);
                }

                if (cellY + h > baseX) {
                    baseX = (short) (cellY + h);
                }
            }

            this.bounds[i << 1] = maxRight;
            this.bounds[(i << 1) + 1] = baseX;
        }

        this.frames = new short[reader.readShortLE()][3][][];

        for (i = 0; i < this.frames.length; ++i) {
            // Header layout: a signed flip byte, the frame id and the link id, followed by the
            // part count.
            this.frames[i][0] = new short[1][3];
            this.frames[i][0][0][0] = (short) reader.readByte();
            this.frames[i][0][0][1] = reader.readShortLE();
            this.frames[i][0][0][2] = reader.readShortLE();
            short partCount = reader.readShortLE();
            // A frame whose link id is not -1 reuses another frame's parts, so nothing more is
            // read for it and its part arrays stay null.
            if (this.frames[i][0][0][2] != -1) {
                continue;
            }

            this.frames[i][1] = new short[partCount][4];
            this.frames[i][2] = new short[partCount][];

            for (j = 0; j < this.frames[i][1].length; ++j) {
                // Part record: flip byte, a byte value, triple count byte, position point index
                // and cell index, then the triples themselves.
                this.frames[i][1][j][0] = (short) reader.readByte();
                this.frames[i][1][j][1] = (short) reader.readByte();
                this.frames[i][2][j] = new short[reader.readByte() * 3];
                this.frames[i][1][j][2] = reader.readShortLE();
                this.frames[i][1][j][3] = reader.readShortLE();

                for (k = 0; k < this.frames[i][2][j].length / 3; ++k) {
                    this.frames[i][2][j][k * 3] = (short) reader.readByte();
                    this.frames[i][2][j][k * 3 + 1] = reader.readShortLE();
                    this.frames[i][2][j][k * 3 + 2] = reader.readShortLE();
                }
            }
        }
    }

    /**
     * Returns the number of parts of the frame the id resolves to, or -1 when the id or its link
     * chain reaches an unknown id.
     */
    public final short getFrameCount(int frameIndex) {
        if ((frameIndex = resolveFrame(frameIndex)) == -1) {
            return -1;
        } else {
            return getFrameValue(frameIndex, (byte) 4);
        }
    }

    /**
     * @param frameIndex 影格配置編號
     * @param partIndex  部件配置編號
     * @param attribute  配置索引
     * @param index      部件屬性 1: 原始值 2: X 3: Y 4: RX 5: RY
     */
    public final short getPartAttribute(int frameIndex, int partIndex, int attribute, byte index) {
        if ((frameIndex = resolveFrame(frameIndex)) == -1) {
            return -1;
        } else if (getSubPartValue(frameIndex, partIndex, (byte) 5) == -1) {
            return -1;
        } else {
            switch (index) {
                case 1:
                    return this.frames[frameIndex][2][partIndex][attribute * 3];
                case 2:
                    // Types 2 and 3 give the first point relative to the base point, while types 4
                    // and 5 give the second point unchanged.
                    return (short) (this.points[this.frames[frameIndex][2][partIndex][attribute * 3 + 1] << 1] - this.getBaseCoord((byte) 1));
                case 3:
                    return (short) (this.points[(this.frames[frameIndex][2][partIndex][attribute * 3 + 1] << 1) + 1] - this.getBaseCoord((byte) 2));
                case 4:
                    return this.points[this.frames[frameIndex][2][partIndex][attribute * 3 + 2] << 1];
                case 5:
                    return this.points[(this.frames[frameIndex][2][partIndex][attribute * 3 + 2] << 1) + 1];
                default:
                    return -1;
            }
        }
    }

    public final short getPartCount(int frameIndex, int partIndex) {
        if ((frameIndex = resolveFrame(frameIndex)) == -1) {
            return -1;
        } else if (getSubPartValue(frameIndex, partIndex, (byte) 5) == -1) {
            return -1;
        } else {
            // Each triple is one entry, so a 9-value array counts 3.
            return (short) (this.frames[frameIndex][2][partIndex].length / 3);
        }
    }

    public final short getSubFrameInfo(int frameIndex, int partIndex, byte index) {
        if ((frameIndex = resolveFrame(frameIndex)) == -1) {
            return -1;
        } else {
            // The cell index is only needed for the size queries; the position queries still
            // answer when it is -1.
            short cellIndex = getSubPartValue(frameIndex, partIndex, (byte) 5);

            switch (index) {
                case 1:
                    return (short) (getSubPartValue(frameIndex, partIndex, (byte) 3) - getBaseCoord((byte) 1));
                case 2:
                    return (short) (getSubPartValue(frameIndex, partIndex, (byte) 4) - getBaseCoord((byte) 2));
                case 3:
                    if (cellIndex != -1) {
                        // Width and height come from bounds, e.g. 24 and 20 in the parse example.
                        return this.bounds[cellIndex << 1];
                    }
                    break;
                case 4:
                    if (cellIndex != -1) {
                        return this.bounds[(cellIndex << 1) + 1];
                    }
                    break;
                case 5:
                    // Type 5 returns the part's byte value unchanged.
                    return getSubPartValue(frameIndex, partIndex, (byte) 2);
            }

            return -1;
        }
    }

    /**
     * @param x          座標X
     * @param y          座標Y
     * @param frameIndex 影格編號
     * @param partIndex  部件編號
     * @param flipX      裁切區X位移
     * @param flipY      裁切區Y位移
     * @param boundX     裁切寬度增量
     * @param boundY     裁切高度增量
     */
    public final void drawFrame(int x, int y, int frameIndex, int partIndex, int flipX, int flipY, int boundX, int boundY) {
        int resolved;
        if ((resolved = resolveFrame(frameIndex)) == -1) {
            return;
        } else if (getSubPartValue(resolved, partIndex, (byte) 5) == -1) {
            return;
        } else {
            // The flip comes from the header of the id actually requested, while the parts come
            // from the resolved frame, so a linked frame can draw another frame's parts mirrored.
            short flip = getFrameValue(searchFrame(frameIndex), (byte) 1);
            short partFlip = getSubPartValue(resolved, partIndex, (byte) 1);
            short cellIndex = getSubPartValue(resolved, partIndex, (byte) 5);
            short baseX = this.getBaseCoord((byte) 1);
            short baseY = this.getBaseCoord((byte) 2);
            // The part's cell bounds are the span that mirrored piece offsets are measured across.
            short width = getSubFrameInfo(frameIndex, partIndex, (byte) 3);
            short height = getSubFrameInfo(frameIndex, partIndex, (byte) 4);
            // The clip size grows by boundX and boundY and is stored in fields together with the
            // clip origin.
            this.boundX = width + boundX;
            this.boundY = height + boundY;
            short cellCount = getCellCount(cellIndex);

            for (int i = 0; i < cellCount; ++i) {
                int partX = getSubPartValue(resolved, partIndex, (byte) 3);
                int partY = getSubPartValue(resolved, partIndex, (byte) 4);
                short cellX = getCellValue(cellIndex, i, (byte) 7);
                int cellY = getCellValue(cellIndex, i, (byte) 8);
                int srcX = getCellValue(cellIndex, i, (byte) 3);
                int srcY = getCellValue(cellIndex, i, (byte) 4);
                int w = getCellValue(cellIndex, i, (byte) 5);
                int h = getCellValue(cellIndex, i, (byte) 6);
                short cellFlip = getCellValue(cellIndex, i, (byte) 1);
                short imageIndex = getCellValue(cellIndex, i, (byte) 2);
                Image image = this.images[imageIndex];
                // Anchored so the base point lands on (x, y): with x = 100, base x 10 and part x
                // 14, the part's left edge is at 104.
                int originX = x - (baseX - partX);
                int originY = y - (baseY - partY);
                this.drawX = originX + flipX;
                this.drawY = originY + flipY;
                int destX;
                int destY;
                // Frame and part flips combine by XOR: 1 mirrors piece placement in x, 2 in y and
                // 3 in both, measured inside the cell bounds.
                switch (flip ^ partFlip) {
                    case 0:
                        destX = x - (baseX - partX) + cellX;
                        destY = y - (baseY - partY) + cellY;
                        break;
                    case 1:
                        // Example: width 24 and a piece at offset 0 with width 16 place the piece
                        // 8 pixels in from the left when mirrored.
                        destX = x - (baseX - partX) + (width - cellX - w);
                        destY = y - (baseY - partY) + cellY;
                        break;
                    case 2:
                        destX = x - (baseX - partX) + cellX;
                        destY = y - (baseY - partY) + (height - cellY - h);
                        break;
                    case 3:
                        destX = x - (baseX - partX) + (width - cellX - w);
                        destY = y - (baseY - partY) + (height - cellY - h);
                        break;
                    default:
                        // Any other XOR result draws the piece at 0,0.
                        destX = 0;
                        destY = 0;
                }

                // The cell's own flip joins the XOR only for the transform of the copied region,
                // not for where it is placed.
                GameDraw.drawRegionClipped(image, srcX, srcY, w, h, (byte) (flip ^ partFlip ^ cellFlip), destX, destY,
                        this.drawX, this.drawY, this.boundX, this.boundY);
            }
        }
    }

    /**
     * Appends a record with count 1, so its index is getCachedCount() - 1 right afterwards.
     */
    private static void cacheImage(String imageName, Image image) {
        imageCache.add(imageName);
        imageCache.add(new Integer(1));
        imageCache.add(image);
    }

    /**
     * Walks the records in steps of three, comparing names; returns a record index rather than a
     * list position, or -1.
     */
    private int findCachedIndex(String imageName) {
        int index;
        int i = index = 0;

        while (i < imageCache.size()) {
            if (((String) imageCache.get(index * 3)).equals(imageName)) {
                return index;
            }

            i += 3;
            ++index;
        }

        return -1;
    }

    private static int getCachedRefCount(int index) {
        return (Integer) imageCache.get(index * 3 + 1);
    }

    private static void setCachedRefCount(int refCount, int index) {
        imageCache.set(new Integer(refCount), index * 3 + 1);
    }

    private static Image getCachedImage(int index) {
        return (Image) imageCache.get(index * 3 + 2);
    }

    private static int getCachedCount() {
        return imageCache.size() / 3;
    }

    /**
     * Compares only the text after the last '/', or the whole path when there is none.
     */
    private static boolean fileNameMatches(String fullPath, String fileName) {
        int slash;
        return (slash = fullPath.lastIndexOf('/')) == -1 ? fullPath.equals(fileName) : fullPath.substring(slash + 1).equals(fileName);
    }

    private void loadPatched(String[] patchNames, int[][] colors, byte[] ids) {
        String suffix = "_o1x_";
        boolean patching = false;
        this.images = new Image[this.imagePaths.length];
        // Recoloring only happens when all three arrays are given; otherwise every image loads as
        // is.
        patching = patchNames != null && colors != null && ids != null;
        int i;

        if (patching) {
            // One patcher is reused; each load replaces its bytes, so every recolored image starts
            // from the unmodified file.
            PngPatcher png = new PngPatcher();

            for (i = 0; i < this.imagePaths.length; ++i) {
                int j = 0;

                while (true) {
                    if (j < patchNames.length) {
                        //看Sprite檔案有沒有在要替換顏色的清單裡
                        if (fileNameMatches(this.imagePaths[i], patchNames[j])) {
                            // The key is the path plus the suffix and id, so the same file with
                            // the same id shares one recolored image; colors are not part of the
                            // key, so a later request with that id reuses the first colors.
                            String patchedPath = this.imagePaths[i] + suffix + ids[j];
                            int index;

                            if ((index = findCachedIndex(patchedPath)) != -1) {//如果已經有快取了，refCount+1
                                setCachedRefCount(getCachedRefCount(index) + 1, index);
                            } else {
                                if (loader == null) {
                                    png.load(this.imagePaths[i]);
                                } else {
                                    png.loadFrom(this.imagePaths[i], loader);
                                }

                                png.writePalette(colors[j]);
                                cacheImage(patchedPath, png.toImage());
                                index = getCachedCount() - 1;
                            }

                            this.images[i] = getCachedImage(index);
                            // Storing the key lets release decrement the recolored record instead
                            // of the plain one.
                            this.imagePaths[i] = patchedPath;
                            break;
                        }

                        ++j;
                        continue;
                    }

                    // No name matched, so the unmodified image is loaded through the plain cache.
                    this.images[i] = loadImage(this.imagePaths[i], loader);
                    break;
                }
            }

        } else {
            for (i = 0; i < this.imagePaths.length; ++i) {
                this.images[i] = loadImage(this.imagePaths[i], loader);
            }

        }
    }

    private void reloadPatched(int[][] colors, byte[] ids) {
        String[] names = this.imagePaths;
        String suffix = "_o1x_";
        boolean patching = false;
        this.images = new Image[this.imagePaths.length];
        // names is this sprite's own path list, so whether recoloring happens depends on colors
        // and ids.
        patching = names != null && colors != null && ids != null;
        int i;

        if (patching) {
            PngPatcher png = new PngPatcher();
            for (i = 0; i < this.imagePaths.length; ++i) {
                int j = 0;

                while (true) {
                    if (j < names.length) {
                        // Entries before i already carry the suffix, and every parsed path ends in
                        // .png, so the first match is j == i and image i takes colors[i] and
                        // ids[i].
                        if (this.imagePaths[i].equals(names[j])) {
                            String patchedPath = this.imagePaths[i] + suffix + ids[j];
                            int index;

                            if ((index = this.findCachedIndex(patchedPath)) != -1) {
                                setCachedRefCount(getCachedRefCount(index) + 1, index);
                            } else {
                                if (this.loader == null) {
                                    png.load(this.imagePaths[i]);
                                } else {
                                    png.loadFrom(this.imagePaths[i], this.loader);
                                }

                                png.writePalette(colors[j]);
                                cacheImage(patchedPath, png.toImage());
                                index = getCachedCount() - 1;
                            }

                            this.images[i] = getCachedImage(index);
                            this.imagePaths[i] = patchedPath;
                            break;
                        }

                        ++j;
                        continue;
                    }

                    this.images[i] = this.loadImage(this.imagePaths[i], this.loader);
                    break;
                }
            }

        } else {
            for (i = 0; i < this.imagePaths.length; ++i) {
                this.images[i] = this.loadImage(this.imagePaths[i], this.loader);
            }

        }
    }

    /**
     * A cache hit adds a reference; a miss reads the image through GameDraw or the loader and adds
     * a record with count 1. Either way the cached Image is returned.
     */
    private Image loadImage(String fullPath, ResourceLoader loader) {
        int index;
        if ((index = findCachedIndex(fullPath)) != -1) {
            setCachedRefCount(getCachedRefCount(index) + 1, index);
        } else {
            if (loader == null) {
                cacheImage(fullPath, GameDraw.loadImage(fullPath));
            } else {
                cacheImage(fullPath, loader.createImage(fullPath));
            }

            index = getCachedCount() - 1;
        }

        return getCachedImage(index);
    }

    /**
     * Types 1 and 2 give the base point's x and y, types 3 and 4 the second stored point, and any
     * other type gives -1.
     */
    private short getBaseCoord(byte index) {
        switch (index) {
            case 1:
                return this.points[this.baseIndices[0] << 1];
            case 2:
                return this.points[(this.baseIndices[0] << 1) + 1];
            case 3:
                return this.points[this.baseIndices[1] << 1];
            case 4:
                return this.points[(this.baseIndices[1] << 1) + 1];
            default:
                return -1;
        }
    }

    /**
     * Part fields by type: 1 flip, 2 the byte value, 3 and 4 position x and y through points, 5
     * cell index. Callers pass a resolved position, because linked frames have no part array.
     */
    private short getSubPartValue(int frameIndex, int index, byte type) {
        if (index >= 0 && index < this.frames[frameIndex][1].length) {
            switch (type) {
                case 1:
                    return this.frames[frameIndex][1][index][0];
                case 2:
                    return this.frames[frameIndex][1][index][1];
                case 3:
                    return this.points[this.frames[frameIndex][1][index][2] << 1];
                case 4:
                    return this.points[(this.frames[frameIndex][1][index][2] << 1) + 1];
                case 5:
                    return this.frames[frameIndex][1][index][3];
                default:
                    return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Type 4 counts parts and needs a frame that has its own parts.
     */
    private short getFrameValue(int frameIndex, byte type) {
        switch (type) {
            case 1:
                return this.frames[frameIndex][0][0][0];
            case 2:
                return this.frames[frameIndex][0][0][1];
            case 3:
                return this.frames[frameIndex][0][0][2];
            case 4:
                return (short) this.frames[frameIndex][1].length;
            default:
                return -1;
        }
    }

    /**
     * Types 3 to 8 read source x/y, size w/h and offset x/y through points; cellFrame selects a
     * piece within the cell.
     */
    private short getCellValue(int cellIndex, int cellFrame, byte type) {
        switch (type) {
            case 1:
                return this.cells[cellIndex][cellFrame * 5];
            case 2:
                return this.cells[cellIndex][cellFrame * 5 + 1];
            case 3:
                return this.points[this.cells[cellIndex][cellFrame * 5 + 2] << 1];
            case 4:
                return this.points[(this.cells[cellIndex][cellFrame * 5 + 2] << 1) + 1];
            case 5:
                return this.points[this.cells[cellIndex][cellFrame * 5 + 3] << 1];
            case 6:
                return this.points[(this.cells[cellIndex][cellFrame * 5 + 3] << 1) + 1];
            case 7:
                return this.points[this.cells[cellIndex][cellFrame * 5 + 4] << 1];
            case 8:
                return this.points[(this.cells[cellIndex][cellFrame * 5 + 4] << 1) + 1];
            default:
                return -1;
        }
    }

    /**
     * An out-of-range cell index, including -1, gives -1, so loops over the result run zero times.
     */
    private short getCellCount(int cellIndex) {
        if (cellIndex < this.cells.length && cellIndex >= 0) {
            return (short) (this.cells[cellIndex].length / 5);
        } else {
            return -1;
        }
    }

    // 沿著連結影格一路找到實際有部件資料的影格
    private int resolveFrame(int frameIndex) {
        int found;
        short next;

        // Example: id 5 linking to id 2, whose link is -1, returns the position of id 2; an id
        // missing anywhere along the chain gives -1.
        for (; (found = searchFrame(frameIndex)) != -1; frameIndex = next) {
            if ((next = getFrameValue(found, (byte) 3)) == -1) {
                return found;
            }
        }

        return -1;
    }

    /**
     * Binary search on header ids, so frames must be stored in ascending id order; returns the
     * array position or -1.
     */
    private int searchFrame(int frameIndex) {
        int low = 0;
        int high = (short) (this.frames.length - 1);

        while (low <= high) {
            // + binds tighter than >>, so this is (low + high) >> 1.
            int mid = low + high >> 1;
            int value = getFrameValue(mid, (byte) 2);
            if (frameIndex < value) {
                high = mid - 1;
            } else {
                if (frameIndex <= value) {
                    return mid;
                }

                low = mid + 1;
            }
        }

        return -1;
    }
}
