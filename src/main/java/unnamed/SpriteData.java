/*
 * Holds index, color and alpha arrays with a name, all as public fields.
 */
package unnamed;

public final class SpriteData {
    public short[] indices;
    public byte[] colors;
    public byte[] alphas;
    public String name;
}
