/*
 * Loads PNG bytes, finds the PLTE chunk, overwrites its palette entries with given RGB colors and
 * decodes the patched bytes into an Image. load or loadFrom must run before writePalette, since
 * they read the data and set the chunk offset that writePalette uses. toImage reflects the palette
 * last written. The chunk CRC is recomputed after patching, so the bytes stay a well-formed PNG.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * 以指定顏色取代PNG檔的圖案顏色
 */
public final class PngPatcher {
    private byte[] data;
    /**
     * Offset of the PLTE chunk's 4-byte length field; the chunk type follows at +4 and the palette
     * data at +8.
     */
    private int pngOffset;

    static {
        int[] palette = {4400409, 9524541, 14596445, 16643782};
    }

    public final void load(String fileName) {
        this.data = GameDraw.loadResource(fileName);
        findPngChunk();
    }

    public final void loadFrom(String fileName, ResourceLoader loader) {
        this.data = loader.readResource(fileName);
        findPngChunk();
    }

    private void findPngChunk() {
        this.pngOffset = 0;

        while (pngOffset < data.length && (
                //尋找PLTE Chunk頭
                this.data[pngOffset + 4] != 80 ||
                this.data[pngOffset + 5] != 76 ||
                this.data[pngOffset + 6] != 84 ||
                this.data[pngOffset + 7] != 69)) {
            ++this.pngOffset;
        }
    }

    /**
     * @param color RGB
     */
    public final void writePalette(int[] color) {
        int offset = this.pngOffset;
        // Each entry takes 3 bytes, so a chunk length of 12 gives 4 entries.
        int count = GameDraw.getInt(this.data, offset) / 3;
        int start = offset + 8;

        for (int i = 0; i < count; ++i) {
            // The casts keep the low 8 bits, so 0xRRGGBB yields RR, GG and BB.
            byte red = (byte) (color[i] >> 16);
            byte green = (byte) (color[i] >> 8);
            byte blue = (byte) color[i];
            this.data[start + i * 3] = red;
            this.data[start + 1 + i * 3] = green;
            this.data[start + 2 + i * 3] = blue;
            // Stops after the last supplied color, so a shorter array leaves the remaining entries
            // unchanged.
            if (i == color.length - 1) {
                break;
            }
        }

        // 重新計算PLTE Chunk的CRC
        byte[] bytes = this.data;
        start = offset;
        // Moves to the CRC field at start + length + 8, e.g. 20 for 12 data bytes at 0; the CRC
        // covers type and data, length + 4 bytes from start + 4.
        offset = start + GameDraw.getInt(bytes, start) + 8;

        GameDraw.putInt(bytes, offset, GameDraw.crc32(bytes, start + 4, offset - start - 4));
    }

    public final Image toImage() {
        return Image.createImage(this.data, 0, this.data.length);
    }
}
