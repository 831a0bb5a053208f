/*
 * Covers few of Bukkit's World methods.
 */
package org.bukkit;

import java.io.File;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

/** Stand-in for Bukkit's World. */
public interface World {
    String getName();

    File getWorldFolder();

    Block getBlockAt(int x, int y, int z);

    Chunk getChunkAt(int x, int z);

    Chunk[] getLoadedChunks();

    <T extends Entity> T spawn(Location location, Class<T> type);
}
