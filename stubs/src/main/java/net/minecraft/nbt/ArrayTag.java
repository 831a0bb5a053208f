/*
 * One class stands for all three array tag types, chosen by id, with every element held as a long.
 */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** Stand-in for the server's byte, int and long array tags (ids 7, 11, 12). */
public final class ArrayTag implements Tag {
    private final byte id;
    private final long[] values;

    public ArrayTag(byte id, long[] values) {
        this.id = id;
        this.values = values;
    }

    public byte getId() { return id; }

    public long[] values() { return values.clone(); }

    public String getAsString() {
        // Elements print without type suffixes, so a byte array gives [B;1,2] where the server's
        // string form is [B;1B,2B]; long arrays likewise lack the L.
        StringBuilder sb = new StringBuilder(id == 7 ? "[B;" : id == 11 ? "[I;" : "[L;");
        for (int i = 0; i < values.length; i++) sb.append(i > 0 ? "," : "").append(values[i]);
        return sb.append(']').toString();
    }

    public String toString() { return getAsString(); }

    public void write(DataOutput out) throws IOException {
        out.writeInt(values.length);
        for (long v : values) {
            if (id == 7) out.writeByte((int) v);
            else if (id == 11) out.writeInt((int) v);
            else out.writeLong(v);
        }
    }
}
