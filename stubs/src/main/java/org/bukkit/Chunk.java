package org.bukkit;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

/** Stand-in for Bukkit's Chunk: a 16x16 column of a world. */
public interface Chunk {
    int getX();

    int getZ();

    World getWorld();

    boolean isLoaded();

    boolean load(boolean generate);

    boolean unload(boolean save);

    BlockState[] getTileEntities();

    Entity[] getEntities();
}
