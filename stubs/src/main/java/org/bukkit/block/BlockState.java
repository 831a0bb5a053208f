package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

/** Stand-in for Bukkit's BlockState: a block and, for containers, its block entity. */
public interface BlockState {
    Material getType();

    Location getLocation();
}
