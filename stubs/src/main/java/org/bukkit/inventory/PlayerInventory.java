package org.bukkit.inventory;

/** Stand-in for Bukkit's PlayerInventory: 0-8 hotbar, 9-35 storage, 36-39 boots to helmet, 40 off hand. */
public interface PlayerInventory extends Inventory, EntityEquipment {
    int getHeldItemSlot();

    /** Boots, leggings, chestplate, helmet. */
    ItemStack[] getArmorContents();
}
