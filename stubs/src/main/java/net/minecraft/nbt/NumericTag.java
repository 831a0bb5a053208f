package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** Stand-in for the server's numeric NBT tags (byte, short, int, long, float, double in one class). */
public final class NumericTag implements Tag {
    private final byte id;
    private final Number value;

    public NumericTag(byte id, Number value) {
        this.id = id;
        this.value = value;
    }

    public static NumericTag ofByte(int v) { return new NumericTag((byte) 1, (byte) v); }

    public static NumericTag ofInt(int v) { return new NumericTag((byte) 3, v); }

    public static NumericTag ofDouble(double v) { return new NumericTag((byte) 6, v); }

    public byte getId() { return id; }

    public Number getAsNumber() { return value; }

    /**
     * Truncates toward zero for float and double tags, where the server's FloatTag and DoubleTag
     * floor: -1.5 gives -1 here and -2 there.
     */
    public int getAsInt() { return value.intValue(); }

    public String getAsString() { return value.toString(); }

    public String toString() { return value + switch (id) { case 1 -> "b"; case 2 -> "s"; case 4 -> "L"; case 5 -> "f"; case 6 -> "d"; default -> ""; }; }

    public void write(DataOutput out) throws IOException {
        switch (id) {
            case 1 -> out.writeByte(value.byteValue());
            case 2 -> out.writeShort(value.shortValue());
            case 3 -> out.writeInt(value.intValue());
            case 4 -> out.writeLong(value.longValue());
            case 5 -> out.writeFloat(value.floatValue());
            default -> out.writeDouble(value.doubleValue());
        }
    }
}
