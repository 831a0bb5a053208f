package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** Stand-in for the server's NBT node: ids 1-6 numbers, 7/11/12 arrays, 8 string, 9 list, 10 compound. */
public interface Tag {
    byte getId();

    String getAsString();

    void write(DataOutput out) throws IOException;
}
