package unnamed;

/**
 * One event of a map's event script, as ScriptInterpreter.loadScript reads it.
 */
public final class EventRecord {
    public short id;
    public byte mode;
    public byte[][] negate;
    public byte[][] conditionKinds;
    public byte[][][] operands;
    public byte[][] actionKinds;
    public byte[][][] actionOperands;
    public byte[][] actionStatus;
    public int argument;
    public byte state;
    public byte step;
}
