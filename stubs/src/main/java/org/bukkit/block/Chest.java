package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Stand-in for Bukkit's Chest block state. */
public interface Chest extends BlockState, InventoryHolder {
    /** This chest block's own inventory, one half of a double chest. */
    Inventory getBlockInventory();
}
