package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** Stand-in for the server's string NBT tag. */
public final class StringTag implements Tag {
    private final String value;

    private StringTag(String value) { this.value = value; }

    public static StringTag valueOf(String value) { return new StringTag(value); }

    public byte getId() { return 8; }

    public String getAsString() { return value; }

    public String toString() { return quote(value); }

    /**
     * Always double quotes, unlike the server, which may choose single quotes.
     */
    static String quote(String s) { return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }

    public void write(DataOutput out) throws IOException { out.writeUTF(value); }
}
