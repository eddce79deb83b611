/*
 * Reads a packed binary map (resource list, coordinate pairs, layer headers, then layer data
 * chunks) and draws the chosen layers onto a Graphics. loadMap fills the shared tables in order:
 * images and TiledSprites, coords, per-layer metadata, then readCell for each wanted layer, which
 * calls readTileData. paint later indexes those same tables. Grid layers (type 1) hold one tile
 * index per cell, object layers (type 2) hold triples of animated-tile slot, tile index and
 * position, and a type 3 layer in slot 3 is read and written through getLayerValue and
 * setLayerValue.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import midlet.GameEngine;
import midlet.MapScreen;

/**
 * Loads a packed map resource and draws its layers. Per-layer metadata is kept in cellMeta as
 * seven rows of cellCount ints, with row r of layer i at r * cellCount + i. Row 0 is the layer
 * type, 1 a second header byte, 2 the type-specific origin, flags or format, 3 the coords index of
 * the size pair, 4 the background color, 5 the header type and 6 the background fill flag.
 */
public final class TileMap 
{
    /**
     * Flat pairs of shorts, pair k at 2k and 2k+1; pairs serve as grid sizes (rows, columns),
     * image region origins and sizes, and object positions.
     */
    private short[] coords;
    /**
     * One int array per layer slot: a row-major grid for types 1 and 3, or three ints per object
     * for type 2.
     */
    private int[][] layers;
    private int[] cellMeta;
    /**
     * Number of layer slots, which is also the stride of each cellMeta row.
     */
    private int cellCount;
    /**
     * Maps a layer's position within its header group to its slot in layers and cellMeta.
     */
    private int[] cellIndex;
    /**
     * Per layer, one type byte per tile definition; paint and getTileData treat 1 as a static
     * image region and 2 as an animation.
     */
    private byte[][] tileIds;
    private short[][] tileData;
    private Image[] images;
    private TiledSprite[] anims;
    /**
     * Animations for map tiles and objects, shared by all type 2 layers and grown 20 slots at a
     * time; animTileCount counts the slots used.
     */
    private AnimatedTile[] animTiles;
    private int imageCount;
    private int animCount;
    private int animTileCount;
    public int tileWidth;
    public int tileHeight;
    private int viewWidth;
    private int viewHeight;
    /**
     * Created once in the static initializer and shared by all instances, so loadMap and unload
     * clear it for every TileMap.
     */
    private static Hashtable resourceCache;
    
    /**
     * Tiles are 16 by 16 pixels and the culling view 240 by 293 whatever the arguments.
     */
    public TileMap(int x, int y, int viewX, int viewY) 
    {
        this.tileWidth = 16;
        this.tileHeight = 16;
        this.viewWidth = 240;
        this.viewHeight = 293;
    }
    
    private int getType(int i) 
    {
        return this.cellMeta[0 * this.cellCount + i];
    }
    
    /**
     * First value of the layer's size pair, used as the row count of grid layers.
     */
    public final int getPosX(int idx) 
    {
        return this.coords[this.cellMeta[3 * this.cellCount + idx] << 1];
    }
    
    /**
     * Second value of the size pair: the column count, which is also the row stride in the grid
     * index row * columns + column.
     */
    public final int getPosY(int idx) 
    {
        return this.coords[(this.cellMeta[3 * this.cellCount + idx] << 1) + 1];
    }
    
    /**
     * Returns the cell at row b, column c of grid layer a (type 1 or 3). In a 10-column layer, row
     * 2, column 3 is element 23. In type 1 layers the cell is a tile index, -1 when empty.
     */
    private int getLayerCellValue(int a, int b, int c) 
    {
        switch (this.getType(a)) 
        {
            case 1:
            case 3:
                if(a < this.layers.length 
                    && b*this.getPosY(a) + c < this.layers[a].length)
                {
                    return this.layers[a][b * this.getPosY(a) + c];
                }else
                {
                    throw new ArrayIndexOutOfBoundsException(new StringBuffer().append(a).append(", ").append(this.layers.length).append("; ").append(b * this.getPosY(a) + c).append(", ").append(this.layers[a].length).toString());
                }
            default:
              throw new IllegalArgumentException();          
        }
    }
    
    /**
     * Returns the tile index of object b in type 2 layer a, the middle int of its triple: object 2
     * reads element 7.
     */
    private int getCellIndex(int a, int b) 
    {
        switch (this.getType(a)) 
        {
            case 2:
                return this.layers[a][(b << 1) + b + 1];
        }
        throw new IllegalArgumentException(new StringBuffer().append("").append(a).append(", ").append(this.getType(a)).append(", ").append(a).toString());
    }
    
    private int getTileId(int a, int b, int c) 
    {
        return this.tileIds[a][this.getLayerCellValue(a, b, c)];
    }
    
    private int getTileIdAt(int a, int b) 
    {
        return this.tileIds[a][this.getCellIndex(a, b)];
    }
    
    /**
     * Looks up attribute d of the tile at row b, column c: the cell supplies the tile index and
     * that tile's type decides which attributes are valid.
     */
    private short getTileAttr(int a, int b, int c, int d) 
    {
        int i = this.getLayerCellValue(a, b, c);
        int j = this.getTileId(a, b, c);
        return this.getTileData(a, d, j, i);
    }
    
    private short getTileProp(int a, int b, int c) 
    {
        int i = this.getCellIndex(a, b);
        int j = this.getTileIdAt(a, b);
        return this.getTileData(a, c, j, i);
    }
    
    /**
     * Reads attribute b of tile d in layer a, whose tile type is c. Each tile owns four shorts
     * from 4d, so tile 3 starts at element 12. Any other type or attribute combination throws
     * IllegalArgumentException.
     */
    private short getTileData(int a, int b, int c, int d) 
    {
        switch (c) 
        {
            // static tiles
            case 1:
                switch (b) 
                {
                    // drawing flag (lowest bit)
                    case 1:
                        return (short) (this.tileData[a][d << 2] & 1);
                    // image index
                    case 2:
                        return this.tileData[a][(d << 2) + 1];
                    // coords index of the region origin
                    case 3:
                        return this.tileData[a][(d << 2) + 2];
                    // coords index of the region size
                    case 4:
                        return this.tileData[a][(d << 2) + 3];
                }
                throw new IllegalArgumentException();
            // animated tiles
            case 2:
                switch (b) 
                {
                    // animated tile / animation resource index
                    case 5:
                        return this.tileData[a][(d << 2) + 1];
                    // animation index
                    case 6:
                        return this.tileData[a][(d << 2) + 2];
                }
                throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }
    
    /** Sets a cell of the type 3 grid of layer 3. */
    public final void setLayerValue(int row, int col, int value) {
        this.layers[3][row * this.getPosY(3) + col] = value;
    }

    /**
     * Reads row b, column c of slot 3, which must be a type 3 layer; any other type throws.
     */
    public final int getLayerValue(int a, int b, int c) {
        switch (this.getType(3))
        {
            case 3:
                return this.layers[3][b * this.getPosY(3) + c];
        }
        throw new IllegalArgumentException(new StringBuffer().append(this.getType(3)).append(", ").append(3).toString());
    }
    
    /**
     * Draws one layer with the view's top-left at map position (cx, cy). For object layers mapI
     * picks what is drawn: 0 static sprites, 1 animated tiles, 2 both. Layers of type 3 draw
     * nothing.
     */
    public final void paint(Graphics g, int layer, int offx, int offy, int cx, int cy, int clipW, int clipH, int mapI) 
    {
        int xx = cx;
        int yy = cy;
        switch(this.getType(layer))
        {
            // tilemap
            case 1:
            {
                // Visible columns: cx 40 gives minX 2 and maxX 2 + 240/16 + 1 = 18, clamped to the
                // last column, so a 10-column layer stops at 9.
                int minX = cx/this.tileWidth;
                int maxX = minX + 240/this.tileWidth + 1;
                if (maxX >= this.getPosY(layer)) {
                    maxX = this.getPosY(layer) - 1;
                }
                int minY = cy/this.tileHeight;
                // 293/16 is 18, so up to 20 rows from row cy/16 are visited, clamped to the last
                // row.
                int maxY = minY + 293/this.tileHeight + 1;
                if (maxY >= this.getPosX(layer)) {
                    maxY = this.getPosX(layer) - 1;
                }
                int left = minX * this.tileWidth;
                int top = minY * this.tileHeight;
                // Screen offset of the first visible tile: cx 40 with left 32 gives dx -8, drawing
                // that tile 8 pixels past the view's left edge.
                int dx = left - xx;
                int dy = top - yy;
                // clean the bg ( color/visible )
                clipH = 293;
                clipW = 240;
                int clipY = yy;
                int clipX = xx;
                int idx = layer;
                // Fill flag 1 paints the whole view in the layer's background color; the color is
                // restored afterwards but the clip stays set.
                if (this.cellMeta[6*this.cellCount +idx] == 1)
                {
                    // store original color
                    int originalColor = g.getColor();
                    g.setClip(clipX, clipY, clipW, clipH);
                    g.clipRect(clipX, clipY, clipW, clipH);
                    g.setColor(this.cellMeta[4*this.cellCount +idx]);
                    g.fillRect(clipX, clipY, clipW, clipH);
                    g.setColor(originalColor);
                }
                for(int j = minY; j <= maxY; j++)
                {
                    for(int k = minX; k <= maxX; k++) 
                    {
                        int cellValue = this.getLayerCellValue(layer, j, k);
                        // -1 marks an empty cell; nothing is drawn but dx still advances below.
                        if(cellValue != -1) {
                            switch(this.getTileId(layer, j, k))
                            {
                                // static idmap
                                case 1:
                                    // coords index of the tile region
                                    short region = this.getTileAttr(layer, j, k, 3);
                                    // region origin X
                                    short tileX = this.coords[region << 1];
                                    // region origin Y
                                    short tileY = this.coords[(region << 1) + 1];
                                    // The tile's flag picks the transform byte passed to
                                    // drawRegionAligned; the region is always one tile in size.
                                    switch(this.getTileAttr(layer, j, k, 1))
                                    {
	                                    case 0:
	                                        GameDraw.drawRegionAligned(this.images[this.getTileAttr(layer, j, k, 2)], tileX, tileY, this.tileWidth, this.tileHeight, (byte)0, dx, dy, 0);
	                                        break;
	                                    case 1:
	                                    	GameDraw.drawRegionAligned(this.images[this.getTileAttr(layer, j, k, 2)], tileX, tileY, this.tileWidth, this.tileHeight, (byte)1, dx, dy, 0);
	                                    	break;
	                                    case 2:
	                                    	GameDraw.drawRegionAligned(this.images[this.getTileAttr(layer, j, k, 2)], tileX, tileY, this.tileWidth, this.tileHeight, (byte)2, dx, dy, 0);
	                                    	break;
	                                    default:
	                                    	break;
                                    }
                                    break;
                                // animated idmap
                                case 2:
                                    // Attribute 5 is used directly as an animTiles index, and
                                    // paint is called here without advance, unlike in object
                                    // layers.
                                    AnimatedTile at = this.animTiles[this.getTileAttr(layer, j, k, 5)];
                                    at.paint(g, dx, dy);
                                    break;
                                default:
                                	break;
                            }
                        }
                        dx += this.tileWidth;
                    }
                    // Back to the first visible column for the next row.
                    dx = left - xx;
                    dy += this.tileHeight;
                }
                }return;
                
            // for loaded objects(anims)
            case 2:
                int[] a_layer = this.layers[layer];
                int j = a_layer.length;
                AnimatedTile[] ani = this.animTiles;
                int mapIndex = 0;
                int animIndex = 0;
                while(mapIndex < j)
                {
                    // The third int of each triple is the coords index of the object's map
                    // position, made view-relative by subtracting the view origin.
                    int k = a_layer[mapIndex + 2];
                    int posX = this.coords[k << 1] - xx;
                    int posY = this.coords[(k << 1) + 1] - yy;
                    // get tile type
                    switch(this.getTileIdAt(layer, animIndex))
                    {
	                    // sprite tile
	                    case 1:
	                        if(mapI == 0 || mapI == 2)
	                        {
		                        short idx4 = this.getTileProp(layer, animIndex, 3);
	                            short idx5 = this.getTileProp(layer, animIndex, 4);
	                            short op = this.coords[idx4<<1];
	                            short idx7 = this.coords[(idx4<<1)+1];
	                            short w = this.coords[idx5<<1];
	                            short h = this.coords[(idx5<<1)+1];
	                            // Skips sprites wholly outside the 240 by 293 view: posX -20 with
	                            // width 16 fails because -20 + 16 < 0.
	                            if (posX+w >= 0 && posX <= this.viewWidth && posY+h >= 0 && posY <= this.viewHeight) {
	                                GameDraw.drawImageDefault(this.images[this.getTileProp(layer, animIndex, 2)], op, idx7, w, h, posX, posY);
	                            } 
	                        }
	                        break;
	                    // animated tile
	                    case 2:
	                        if (mapI == 1 || mapI == 2) {
	                            // The triple's first int is the animTiles slot set by readCell.
	                            // Each drawn object advances once per paint call, so painting a
	                            // layer twice in one frame doubles its speed.
	                            int atId = a_layer[mapIndex];
	                            ani[atId].advance();
	                            ani[atId].paint(g, posX, posY);
	                            // Parts whose attribute 1 equals 1 are tested: attributes 2 and 3
	                            // offset the box from the object, 4 and 5 give its size, and
	                            // MapScreen's camera position is added before calling
	                            // GameEngine.intersects; a true result sets GameEngine.hitFlag.
	                            for(int m = 0; m < ani[atId].getCurrentValue(); m++){
	                            	if (ani[atId].getFrameValue(m,(byte) 1) == 1) {
	                            		if(GameEngine.intersects(posX+ani[atId].getFrameValue(m, (byte) 2) + MapScreen.cameraX,posY+ani[atId].getFrameValue(m, (byte) 3) + MapScreen.cameraY,ani[atId].getFrameValue(m, (byte) 4),ani[atId].getFrameValue(m, (byte) 5))){
	                            			GameEngine.hitFlag = true;
	                            		}
                            		}
                            	}
                        }
                        break;
                    default:
                        throw new IllegalArgumentException(new StringBuffer().append("").append(this.getTileIdAt(layer, animIndex)).append(", ").append(layer).append(", ").append(animIndex).toString());
                    }
                    // Triples are walked three ints at a time while animIndex counts objects for
                    // getTileIdAt.
                    mapIndex += 3;
                    animIndex++;
                }
                
        }
        
    }

    /**
     * Loads the map at mapPath, keeping only the header layers whose indices appear in cellType in
     * ascending order; a copy is reordered, not the caller's array. An Exception is printed and
     * leaves the map partly loaded, while any other Throwable closes the stream and is rethrown.
     */
    public final void loadMap(String mapPath, int[] cellType) 
    {
        resourceCache.clear();
        DataInputStream dis = null;
        try 
        {
            dis  = new DataInputStream(this.getClass().getResourceAsStream(mapPath));
            int[] arrayCellType = new int[cellType.length];
            System.arraycopy(cellType, 0, arrayCellType, 0, cellType.length);           
            dis.skipBytes(10);
            this.imageCount = 0;
            // Growth step for the temporary image and sprite arrays, which start with 5 slots.
            int imgDataOffset = 5;
            this.animCount = 0;
            Image[] imgTmp = new Image[imgDataOffset];
            TiledSprite[] animTmp = new TiledSprite[imgDataOffset];
            // Maps each resource's list position to its index in images or anims, by the kind of
            // resource.
            int[] resourceListIndex = new int[(byte)dis.readByte()];
            for(int k = 0; k < resourceListIndex.length; k++) 
            {
                StringBuffer sb = new StringBuffer();
                dis.skipBytes(1);
                byte len = (byte)dis.readByte();
                // The 3-character extension comes first, each character as a little-endian 16-bit
                // value.
                for(int l = 3; --l >= 0;) 
                {
                    sb.append((char)readShort(dis));
                }

                // The name is inserted in front of ".png": name "tree" builds "/tree.png", loaded
                // from "/map/tree.png" and cached under "/tree.png".
                if(sb.toString().equals("png")) 
                {
                    sb.insert(0, ".");
                    for(int l = len; --l >= 0;) 
                    {
                        sb.insert(len - l-1, (char)readShort(dis));
                    }

                    sb.insert(0, "/");
                    if(this.imageCount == imgTmp.length) 
                    {
                        Image[] imgTmp2 = new Image[this.imageCount + imgDataOffset];
                        System.arraycopy(imgTmp, 0, imgTmp2, 0, this.imageCount);
                        imgTmp = imgTmp2;
                    }
                    try 
                    {
                    	// imageCount is incremented before createImage runs, so a failed load
                    	// leaves a null slot that the list still points to.
                    	imgTmp[this.imageCount++] = Image.createImage("/map" + sb.toString());
                    	resourceCache.put(sb.toString(), imgTmp[this.imageCount-1]);
                    } catch (Exception exception) {
                    	System.out.println("GTSMap::readMap()   catchException  " + exception);
                    }
                    resourceListIndex[k] = this.imageCount-1;
                }else if (sb.toString().equals("j10")){
                	sb.delete(0, sb.length());
                	for (int l = len; --l >= 0;) {
                        sb.insert(len - l-1, (char)readShort(dis));
                    }
                    if (this.animCount == animTmp.length) {
                    	TiledSprite[] animTmp2 = new TiledSprite[this.animCount + imgDataOffset];
                    	System.arraycopy(animTmp, 0, animTmp2, 0, this.animCount);
                    	animTmp = animTmp2;
                    }
                    // Sprites load from "/map/" + name + ".j10" and are not put in the cache.
                    animTmp[this.animCount] = new TiledSprite("/map/" + sb.toString() + ".j10", null);
                    resourceListIndex[k] = this.animCount;
                    this.animCount++;
                }
            }

            this.images = new Image[this.imageCount];
            System.arraycopy(imgTmp, 0, this.images, 0, this.imageCount);
            this.anims = new TiledSprite[this.animCount];
            System.arraycopy(animTmp, 0, this.anims, 0, this.animCount);
            int coordCount = (short)readShort(dis);
            this.coords = new short[coordCount << 1];
            for(int k = 0; k < coordCount; k++) 
            {
                this.coords[k << 1] = (short)readShort(dis);
                this.coords[(k << 1) + 1] = (short)readShort(dis);
            }

            int[] uneTmp = new int[arrayCellType.length];
            // Layer headers come in groups; the arrays are sized by the first group's layer count,
            // and l restarts at 0 in each group.
            byte layerCount = (byte)dis.readByte();
            for(int k = 0; k < layerCount; k++) 
            {
                byte maplayerIndex = (byte)dis.readByte();
                int l = 0;
                if(k == 0) 
                {
                    this.cellIndex = new int[maplayerIndex];
                    this.layers = new int[maplayerIndex][];
                    this.cellMeta = new int[7 * maplayerIndex];
                    this.cellCount = maplayerIndex;
                    this.tileIds = new byte[maplayerIndex][];
                    this.tileData = new short[maplayerIndex][];
                }

                for(int indexer = 0; indexer < maplayerIndex; indexer++) 
                {
                    // background fill flag
                    short visible = (byte)dis.readByte();
                    // posZ (draw order)
                    byte posZ = (byte)dis.readByte();
                    // bgColor
                    int bgColor = (short)readShort(dis);
                    int type = readShort(dis);
                    // Only listed layers are kept; l advances on each match, so slot l holds the
                    // l-th listed layer, and other headers are read and dropped.
                    if(l >= arrayCellType.length || indexer != arrayCellType[l])
                        continue;
                    // Spreads a 5-6-5 color into 0xRRGGBB without scaling the channels: 0xFFFF
                    // becomes 0x1F3F1F.
                    int redPart = bgColor << 5 & 0x1f0000;
                    int greenPart = bgColor << 3 & 16128;
                    int bluePart = bgColor & 31;
                    this.cellMeta[4 * this.cellCount + l] = redPart+greenPart+bluePart;
                    this.cellMeta[5 * this.cellCount + l] = (short)type;
                    this.cellMeta[6 * this.cellCount + l] = (short)visible;
                    uneTmp[l] = posZ;
                    this.cellIndex[indexer] = l++;
                }

            }

            // Sorts the kept layers by posZ, swapping arrayCellType in step, so the chunk loop
            // meets them in order.
            int[]  uneTmp2 = new int[arrayCellType.length];
            for(int m = 0; m < uneTmp2.length; m++)
            {
                uneTmp2[m] = uneTmp[m];
            }

            for(int m = 0; m < uneTmp2.length - 1; m++)
            {
                for(int other = m + 1; other < uneTmp2.length; other++)
                {
                    if(uneTmp2[m] > uneTmp2[other])
                    {
                        int swap = uneTmp2[m];
                        uneTmp2[m] = uneTmp2[other];
                        uneTmp2[other] = swap;
                        swap = arrayCellType[m];
                        arrayCellType[m] = arrayCellType[other];
                        arrayCellType[other] = swap;
                    }
                }
            }

            // One size per data chunk, used to skip unwanted chunks.
            int uneCpt = (byte)dis.readByte();
            int[] uneTmp3 = new int[uneCpt];
            for(int m = 0; m < uneCpt; m++) 
            {
                int chunkSize = (short)readShort(dis);
                uneTmp3[m] = chunkSize;
            }

            int next = 0;
            for(int chunk = 0; chunk < uneCpt && next < uneTmp2.length; chunk++) 
            {
                // A layer's posZ is the number of its data chunk. With posZ values 3 and 1 the
                // sorted list is 1, 3: chunk 0 is skipped, 1 read, 2 skipped, 3 read, and the loop
                // stops.
                if(chunk == uneTmp2[next]) 
                {
                    readCell(dis, this.cellIndex[arrayCellType[next++]], resourceListIndex);
                } else 
                {
                    dis.skip(uneTmp3[chunk]);
                }
            }
            
            dis.close();
            // dis is nulled on success, so the close and message below only run after a caught
            // Exception.
            dis = null;
            if(GameEngine.gcRequested)
            {
                System.gc();
            }
        }
        catch(Exception exception1) {
            System.out.println("GTSMap::readMap()   catch    error");
        }
        catch(Throwable throwable) {
            try
            {
                if(dis != null) {
                    System.out.println("GTSMap::readMap()::  final  error");
                    dis.close();
                }
            }
            catch(Exception exception) { }
            throw throwable;
        }
        try
        {
            if(dis != null) {
                System.out.println("GTSMap::readMap()::  final  error");
                dis.close(); 
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Reads one layer chunk into slot layerIdx: type byte, second header byte, then a body that
     * depends on the type. Any exception, including the IllegalArgumentException for an unknown
     * type, is discarded and leaves the slot partly filled.
     */
    private void readCell(DataInputStream dis, int layerIdx, int[] resourceListIndex) {
        try
        {
            this.cellMeta[0 * this.cellCount + layerIdx] = (short)dis.readByte();
            this.cellMeta[1 * this.cellCount + layerIdx] = (short)dis.readByte();
            switch(this.cellMeta[0 * this.cellCount + layerIdx]) 
            {
                case 1:
                    short originX = readShort(dis);
                    short originY = readShort(dis);
                    this.cellMeta[2 * this.cellCount + layerIdx] = originX;
                    this.cellMeta[3 * this.cellCount + layerIdx] = originY;
                    // Cell count is rows times columns of the size pair.
                    int cellTotal = this.coords[(originY << 1)] * this.coords[(originY << 1) + 1];
                    this.layers[layerIdx] = new int[cellTotal];
                    readTileData(dis, layerIdx, layerIdx, resourceListIndex);
                    for(int n = 0; n < cellTotal; n++)
                    {
                        // Cells are 16-bit values sign-extended into ints, so 0xFFFF becomes -1,
                        // the empty marker paint skips.
                        this.layers[layerIdx][n] = readShort(dis);
                    }
                    return;
                case 2:

                    // Each object takes three values, so 4 objects give 12 ints.
                    int entryTotal = readShort(dis) * 3;
                    byte flags = (byte)dis.readByte();
                    this.cellMeta[2 * this.cellCount + layerIdx] = flags;
                    this.layers[layerIdx] = new int[entryTotal];
                    readTileData(dis, layerIdx, layerIdx, resourceListIndex);
                    // Sized from the first object layer only; later layers grow it 20 slots at a
                    // time.
                    if(this.animTiles == null)
                    {
                        this.animTiles = new AnimatedTile[entryTotal / 3];
                    }
                    int pos = 0;
                    int entry = 0;
                    while(pos < entryTotal) 
                    {
                        this.layers[layerIdx][pos++] = (short)readShort(dis);
                        this.layers[layerIdx][pos++] = (short)readShort(dis);
                        this.layers[layerIdx][pos++] = (short)readShort(dis);
                        // getTileIdAt reads the middle value just stored, so the triple must be
                        // written first.
                        switch((byte)this.getTileIdAt(layerIdx, entry)) 
                        {
                            case 2:
                                if(this.animTileCount == this.animTiles.length) 
                                {
                                    AnimatedTile[] animTmp2 = new AnimatedTile[this.animTileCount + 20];
                                    System.arraycopy(this.animTiles, 0, animTmp2, 0, this.animTileCount);
                                    this.animTiles = animTmp2;
                                }
                                int res;
                                // Attribute 5 was already mapped by readTileData; the loop matches
                                // it only when it lies in 0 to length-1 and then takes anims at
                                // that index.
                                for(res = resourceListIndex.length; --res >= 0;) 
                                {
                                    if(this.getTileProp(layerIdx, entry, 5) == res) 
                                    {
                                        this.animTiles[this.animTileCount] = new AnimatedTile(this.anims[res]);
                                        break;
                                    }
                                }

                                // Starts the object's animation from attribute 6 in loop mode 0,
                                // then replaces the triple's first value with its animTiles slot;
                                // other objects get -1.
                                this.animTiles[this.animTileCount].setIndex(this.getTileProp(layerIdx, entry, 6), (byte)0);
                                this.layers[layerIdx][pos - 3] = (short)this.animTileCount;
                                this.animTileCount++;
                                break;

                            default:
                                this.layers[layerIdx][pos - 3] = (short)-1;
                                break;
                        }
                        entry++;
                    }

                    return;

                case 3:
                    // Bit 1 selects signed bytes, bit 2 signed shorts, otherwise 4-byte values;
                    // bit 1 wins when both are set.
                    byte format = (byte)dis.readByte();
                    short sizeIdx = readShort(dis);
                    this.cellMeta[2 * this.cellCount + layerIdx] = format;
                    this.cellMeta[3 * this.cellCount + layerIdx] = sizeIdx;
                    int total = this.coords[sizeIdx << 1] * this.coords[(sizeIdx << 1) + 1];
                    this.layers[layerIdx] = new int[total];
                    if((format & 1) != 0) 
                    {
                        for(int n = 0; n < total; n++)
                        {
                            this.layers[layerIdx][n] = (byte)dis.readByte();
                        }
                        return;
                    }
                    if((format & 2) != 0) 
                    {
                        for(int n = 0; n < total; n++)
                        {
                            this.layers[layerIdx][n] = (short)readShort(dis);
                        }
                        return;
                    }
                    // little-endian 32-bit values
                    for(int n = 0; n < total; n++)
                    {
                        int byte0 = dis.read();
                        int byte1 = dis.read();
                        int byte2 = dis.read();
                        int byte3 = dis.read();
                        if((byte0 | byte1 | byte2 | byte3) < 0)
                        {
                            throw new EOFException();
                        }
                        // Little-endian: bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678.
                        this.layers[layerIdx][n] = (byte3 << 24) + (byte2 << 16) + (byte1 << 8) + byte0;
                    }
                    return;
            }
            throw new IllegalArgumentException();
        }
        catch(Exception exception1) { }
        return;
    }
    
    /**
     * Reads the tile definitions of one layer. Odd type bytes read four fields (flag, image,
     * origin index, size index); others read only a resource index and an animation index into
     * fields 1 and 2. Field 1 is then mapped through resourceListIndex: with list png, j10, png
     * the table is 0, 0, 1, so 2 becomes image 1.
     */
    private void readTileData(DataInputStream dis, int layerIdx, int idx, int[] resourceListIndex) {
        try
        {
            int tileCount = (short)readShort(dis);
            this.tileIds[layerIdx] = new byte[tileCount];
            this.tileData[idx] = new short[tileCount << 2];
            int dataPos = 0;
            for(int t = 0; t < tileCount; t++) {
                this.tileIds[layerIdx][t] = (byte)dis.readByte();
                if((this.tileIds[layerIdx][t] & 1) != 0) 
                {
                    this.tileData[idx][dataPos++] = (short)dis.readByte();
                    this.tileData[idx][dataPos++] = (short)dis.readByte();
                    this.tileData[idx][dataPos++] = (short)readShort(dis);
                    this.tileData[idx][dataPos++] = (short)readShort(dis);
                } else 
                {
                    dataPos++;
                    this.tileData[idx][dataPos++] = (short)dis.readByte();
                    short w = (short)readShort(dis);
                    this.tileData[idx][dataPos++] = (short)w;
                    dataPos++;
                }
                for(int res = resourceListIndex.length; --res >= 0;)
                {
                    // dataPos is 4 past the tile's start in both branches, so dataPos - 3 is field
                    // 1.
                    if(this.tileData[idx][dataPos - 3] == res) {
                        this.tileData[idx][dataPos - 3] = (short)resourceListIndex[res];
                        break;
                    }
                }
            }
        }
        catch(Exception exception)
        {
            return;
        }
    }
    
    /**
     * Reads a 16-bit little-endian value, low byte first: bytes 0x34, 0x12 give 0x1234.
     */
    private static short readShort(DataInputStream dis) throws IOException {
        int w = dis.read();
        w &= 255;
        int w2 = dis.read();
        w2 &= 255;
        int l = 0 | (w | w2);
        if(l < 0) 
        {
            throw new EOFException();
        }else
        {
            return (short)((w2 << 8) + w);
        }
    }
    /**
     * Clears the shared cache and drops the images; sprites and animated tiles stay in place.
     */
    public final void unload() {
        resourceCache.clear();
        this.images = null;
    }
    
    static {
        TileMap.resourceCache = new Hashtable();
    }
}
