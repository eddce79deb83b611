/*
 * Plain data holder with public fields and no behaviour.
 */
package unnamed;

public final class Sprite
{
    public short frameIndex;
    public byte flags;
    public byte kind;
    public byte[] data;
    public short[] offsets;
    public int count;
}
