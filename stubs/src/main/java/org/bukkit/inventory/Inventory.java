package org.bukkit.inventory;

/** Stand-in for Bukkit's Inventory: numbered slots of items. */
public interface Inventory {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** The first empty slot, or -1 when every slot holds an item. */
    int firstEmpty();

    ItemStack[] getContents();

    InventoryHolder getHolder();
}
