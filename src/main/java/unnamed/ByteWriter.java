package unnamed;

public final class ByteWriter
{
    private byte[] buffer;
    private int count;

    public ByteWriter()
    {
        this(128);
    }

    private ByteWriter(final int size)
    {
        this.buffer = new byte[128];
    }

    public final void writeByte(int value)
    {
        if (this.count + 1 > this.buffer.length)
        {
            this.grow(32);
        }
        this.buffer[this.count++] = (byte) value;
    }

    public final void writeBytes(final byte[] array)
    {
        this.writeRange(array, 0, array.length);
    }

    public final void writeRange(final byte[] data, final int offset, final int size)
    {
        final int length = this.buffer.length;
        if (this.count + size > length)
        {
            this.grow(this.count + size - length + 32);
        }
        System.arraycopy(data, offset, this.buffer, this.count, size);
        this.count += size;
    }

    public final void writeBoolean(final boolean b)
    {
        if (this.count + 1 > this.buffer.length)
        {
            this.grow(32);
        }
        final byte[] buffer = this.buffer;
        final int n = this.count++;
        byte b2;
        if (b)
        {
            b2 = 1;
        }
        else
        {
            b2 = 0;
        }
        buffer[n] = b2;
    }

    public final void writeShort(final int value)
    {
        if (this.count + 2 > this.buffer.length)
        {
            this.grow(32);
        }
        this.buffer[this.count++] = (byte) (value >> 8);
        this.buffer[this.count++] = (byte) value;
    }

    public final void writeInt(final int value)
    {
        if (this.count + 4 > this.buffer.length)
        {
            this.grow(32);
        }
        this.buffer[this.count++] = (byte) (value >>> 24);
        this.buffer[this.count++] = (byte) (value >> 16);
        this.buffer[this.count++] = (byte) (value >> 8);
        this.buffer[this.count++] = (byte) value;
    }

    // Writes a two-byte length prefix followed by the modified UTF-8 bytes
    public final void writeUtf(final String s)
    {
        final int length = s.length();
        int n = 0;
        final char[] array = new char[length];
        int n2 = 0;
        s.getChars(0, length, array, 0);
        int n3;
        for (int i = 0; i < length; ++i, n += n3)
        {
            final char c;
            if ((c = array[i]) <= '\0' || c > '\u007f')
            {
                n3 = ((c > '\u07ff') ? 3 : 2);
            }
            else
            {
                n3 = 1;
            }
        }
        final byte[] array2;
        final byte[] array3 = array2 = new byte[n + 2];
        final int n4 = n2++;
        final int n5 = n2++;
        array2[n4] = (byte) (n >>> 8);
        array3[n5] = (byte) n;
        for (int j = 0; j < length; ++j)
        {
            final char c2;
            if ((c2 = array[j]) <= '\0' || c2 > '\u007f')
            {
                if (c2 > '\u07ff')
                {
                    array3[n2++] = (byte) (0xE0 | (c2 >> 12 & '\u000f'));
                    array3[n2++] = (byte) (0x80 | (c2 >> 6 & '?'));
                    array3[n2++] = (byte) (0x80 | (c2 & '?'));
                }
                else
                {
                    array3[n2++] = (byte) (0xC0 | (c2 >> 6 & '\u001f'));
                    array3[n2++] = (byte) (0x80 | (c2 & '?'));
                }
            }
            else
            {
                array3[n2++] = (byte) c2;
            }
        }
        this.writeBytes(array3);
    }

    public final byte[] toByteArray()
    {
        final byte[] buffer = this.buffer;
        final int size;
        final byte[] array = new byte[size = this.count];
        System.arraycopy(buffer, 0, array, 0, size);
        return array;
    }

    public final void release()
    {
        this.buffer = null;
    }

    private void grow(final int extra)
    {
        final byte[] buffer = new byte[this.buffer.length + extra];
        System.arraycopy(this.buffer, 0, buffer, 0, this.count);
        this.buffer = buffer;
    }
}
