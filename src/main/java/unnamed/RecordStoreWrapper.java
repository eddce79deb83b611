/*
 * Wraps a MIDP RecordStore so that every operation swallows exceptions: reads report failure as
 * null or -1, and writes fail silently. The one-argument constructor opens the store, creating it
 * if needed. The no-argument constructor leaves it null, so each later call fails quietly. Static
 * helpers search sorted short arrays and read strings and int tables from a DataReader.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public class RecordStoreWrapper
{
    private RecordStore store;

    public RecordStoreWrapper(final String s)
    {
        try
        {
            this.store = RecordStore.openRecordStore(s, true);
        }
        catch (Exception ex)
        {
        }
    }

    public final void close()
    {
        try
        {
            this.store.closeRecordStore();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Replaces the record with id n by the whole array.
     */
    public final void setRecord(final byte[] array, final int n)
    {
        try
        {
            this.store.setRecord(n, array, 0, array.length);
        }
        catch (Exception ex)
        {
        }
    }

    public final byte[] getRecord(final int recordId)
    {
        try
        {
            return this.store.getRecord(recordId);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    public final void addRecord(final byte[] array)
    {
        try
        {
            this.store.addRecord(array, 0, array.length);
        }
        catch (Exception ex)
        {
        }
    }

    public final int getNumRecords()
    {
        try
        {
            return this.store.getNumRecords();
        }
        catch (Exception ex)
        {
            return -1;
        }
    }

    public RecordStoreWrapper()
    {
    }

    /**
     * The array must be sorted ascending; returns the index of a match, or -32768 when n is absent
     * or the array is empty.
     */
    public static int binarySearch(final short[] array, final int n)
    {
        int n2 = 0;
        int i = array.length - 1;
        while (n2 <= i)
        {
            final int n3 = n2 + i >> 1;
            final short n4 = array[n3];
            if (n < n4)
            {
                i = n3 - 1;
            }
            else if (n <= n4)
            {
                return n3;
            }
            else
            {
                n2 = n3 + 1;
            }
        }
        return -32768;
    }

    public static String readString(final DataReader dataReader)
    {
        String s;
        // The text "null" reads back as a null reference.
        if ((s = dataReader.readUTF()).equals("null"))
        {
            s = null;
        }
        return s;
    }

    /**
     * A leading byte gives the row count, with zero giving null; each row then has its own length
     * byte followed by that many shorts, widened to int.
     */
    public static int[][] readIntMatrix(final DataReader dataReader)
    {
        final int[][] array;
        if ((array = new int[dataReader.readByte()][]).length == 0)
        {
            return null;
        }
        for (int i = 0; i < array.length; ++i)
        {
            array[i] = new int[dataReader.readByte()];
            for (int j = 0; j < array[i].length; ++j)
            {
                array[i][j] = dataReader.readShort();
            }
        }
        return array;
    }
}
