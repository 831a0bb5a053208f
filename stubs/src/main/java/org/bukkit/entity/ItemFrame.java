package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** Stand-in for Bukkit's ItemFrame: one displayed item. */
public interface ItemFrame extends Entity {
    ItemStack getItem();

    void setItem(ItemStack item);
}
