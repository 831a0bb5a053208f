package org.bukkit.block.data;

import org.bukkit.Material;

/** Stand-in for Bukkit's BlockData: the state of a block. */
public interface BlockData {
    Material getMaterial();
}
