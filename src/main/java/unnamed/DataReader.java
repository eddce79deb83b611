/*
 * Reads values in order from an in-memory byte array through one cursor that every read advances:
 * big-endian shorts and ints, a little-endian short, booleans and length-prefixed strings. Reads
 * index the array without bounds checks, so callers use available() first. After release() drops
 * the array, any read throws.
 */
package unnamed;

public final class DataReader {

    public DataReader(byte[] file) {
        fileContent = file;
    }

    /**
     * Returns 0, never a negative count, once skip has moved the cursor to or past the end.
     */
    public final int available() {
        if (position < fileContent.length) {
            return fileContent.length - position;
        }
        return 0;
    }

    /**
     * No bounds check; a negative count moves the cursor back.
     */
    public final void skip(int skipCount) {
        position += skipCount;
    }

    public final int readUnsignedByte() {
        return fileContent[position++] & 0xFF;
    }

    /**
     * Copies exactly buffer.length bytes. If fewer remain, arraycopy throws before the cursor
     * moves.
     */
    public final void readFully(byte[] buffer)  {
        int read = buffer.length;
        System.arraycopy(fileContent, position, buffer, 0, read);
        position += read;
    }

    public final byte readByte() {
        return (byte) (fileContent[position++]);
    }

    public final boolean readBoolean() {
        if ((fileContent[position++] & 0xFF) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Big-endian: bytes 0x12 0x34 give 0x1234.
     */
    public final short readShort() {
        return (short) (((fileContent[position++] & 0xFF) << 8) | (fileContent[position++] & 0xFF));
    }

    /**
     * Little-endian: the same bytes 0x12 0x34 give 0x3412.
     */
    public final short readShortLE() {
        return (short) ((fileContent[position++] & 0xFF) | ((fileContent[position++] & 0xFF) << 8));
    }

    public final int readInt() {
        return ((fileContent[position++] & 0xFF) << 24)
                | ((fileContent[position++] & 0xFF) << 16)
                | ((fileContent[position++] & 0xFF) << 8)
                | (fileContent[position++] & 0xFF);
    }

    /**
     * Takes a two-byte big-endian byte count, then decodes that many bytes as one-, two- or
     * three-byte sequences. The char array is sized by the byte count because every char uses at
     * least one byte, and only the q chars filled are returned.
     */
    public final String readUTF() {
        int len = (((fileContent[position++] & 0xFF) << 8) | (fileContent[position++] & 0xFF));
        char[] chars = new char[len];
        byte[] bytes = new byte[len];
        System.arraycopy(fileContent, position, bytes, 0, len);
        position += len;
        int p = 0;//Pos
        int q = 0;//Char.Pos

        while (p < len) {
            int ch, ch1, ch2;
            switch ((ch = (bytes[p] & 0xFF)) >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    p++;
                    chars[q++] = (char) ( ch);
                    break;
                // Two-byte form: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9. The mask drops the
                // sign extension of ch1.
                case 12:
                case 13:
                    p += 2;
                    ch1 = bytes[p - 1];
                    chars[q++] = (char) (((ch & 0x1F) << 6) | (ch1 & 0x3F));
                    break;
                // Three-byte form: 4 bits come from the lead byte and 6 from each following byte.
                case 14:
                    p += 3;
                    ch1 = bytes[p - 2];
                    ch2 = bytes[p - 1];
                    chars[q++] = (char) (((ch & 0x0F) << 12)
                            | ((ch1 & 0x3F) << 6) | ((ch2 & 0x3F) << 0));
                    break;
            }
        }

        return new String(chars, 0, q);

    }

    public final void release() {
        fileContent = null;
    }

    private byte fileContent[];
    private int position;
}
