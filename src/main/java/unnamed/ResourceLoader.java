package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Reads named entries from a .wp pack: a short entry count, then per entry its UTF name, an int
 * length and that many bytes.
 */
public final class ResourceLoader {
    private String packName;

    public ResourceLoader(String packName) {
        this.packName = packName;
    }

    /**
     * Returns the bytes of the entry with that name, or null when the pack or the entry is missing.
     */
    public final byte[] readResource(String name) {
        byte[] pack = GameDraw.loadResource(this.packName);
        if (pack == null) {
            return null;
        }
        DataReader reader = new DataReader(pack);
        int count = reader.readShort();
        for (int i = 0; i < count; i++) {
            String entry = reader.readUTF();
            int length = reader.readInt();
            if (entry.equals(name)) {
                byte[] data = new byte[length];
                reader.readFully(data);
                return data;
            }
            reader.skip(length);
        }
        return null;
    }

    public final Image createImage(String name) {
        byte[] data = readResource(name);
        return data == null ? null : Image.createImage(data, 0, data.length);
    }
}
