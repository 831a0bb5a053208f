package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

/** Stand-in for Bukkit's BlockDisplay: an entity that draws a block. */
public interface BlockDisplay extends Display {
    BlockData getBlock();

    void setBlock(BlockData block);
}
