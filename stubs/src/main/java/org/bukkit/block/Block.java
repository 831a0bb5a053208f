package org.bukkit.block;

import org.bukkit.Material;

/** Stand-in for Bukkit's Block: one position of a world. */
public interface Block {
    Material getType();

    void setType(Material type);

    BlockState getState();
}
