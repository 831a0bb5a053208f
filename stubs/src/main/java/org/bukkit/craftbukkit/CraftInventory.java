/*
 * Holds items in fixed arrays: a generic inventory, six mob equipment slots, and a 41-slot player
 * inventory whose hand and armour methods map to fixed indices.
 */
package org.bukkit.craftbukkit;

import org.bukkit.Material;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Stand-in for CraftBukkit's inventory: slots that hold item stacks (null when empty). */
public class CraftInventory implements Inventory {
    final ItemStack[] items;
    final InventoryHolder holder;
    final String title;

    public CraftInventory(InventoryHolder holder, int size, String title) {
        this.items = new ItemStack[size];
        this.holder = holder;
        this.title = title;
    }

    public int getSize() { return items.length; }

    public ItemStack getItem(int index) { return items[index]; }

    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }

    public int firstEmpty() {
        for (int i = 0; i < items.length; i++) if (items[i] == null) return i;
        return -1;
    }

    public ItemStack[] getContents() { return items.clone(); }

    public InventoryHolder getHolder() { return holder; }

    public String getTitle() { return title; }

    /** Puts the stack into the first empty slot from start on; false when there is none. */
    boolean addItem(ItemStack item, int start, int end) {
        for (int i = start; i < end; i++) {
            if (items[i] == null) {
                items[i] = item;
                return true;
            }
        }
        return false;
    }

    static ItemStack orAir(ItemStack item) { return item != null ? item : new ItemStack(Material.AIR, 0); }
}

/** Armour and hands of a mob: main, off, boots, leggings, chestplate, helmet. */
class CraftEquipment implements EntityEquipment {
    final ItemStack[] slots = new ItemStack[6];

    ItemStack get(int i) { return CraftInventory.orAir(slots[i]); }

    void set(int i, ItemStack item) { slots[i] = item == null || item.getType().isAir() ? null : item; }

    public ItemStack getItemInMainHand() { return get(0); }

    public void setItemInMainHand(ItemStack item) { set(0, item); }

    public ItemStack getItemInOffHand() { return get(1); }

    public void setItemInOffHand(ItemStack item) { set(1, item); }

    public ItemStack getBoots() { return get(2); }

    public void setBoots(ItemStack item) { set(2, item); }

    public ItemStack getLeggings() { return get(3); }

    public void setLeggings(ItemStack item) { set(3, item); }

    public ItemStack getChestplate() { return get(4); }

    public void setChestplate(ItemStack item) { set(4, item); }

    public ItemStack getHelmet() { return get(5); }

    public void setHelmet(ItemStack item) { set(5, item); }
}

/** 0-8 hotbar, 9-35 storage, 36-39 boots to helmet, 40 off hand. */
class CraftPlayerInventory extends CraftInventory implements PlayerInventory {
    int held;

    CraftPlayerInventory(InventoryHolder holder) { super(holder, 41, "Inventory"); }

    public int getHeldItemSlot() { return held; }

    public ItemStack[] getArmorContents() { return new ItemStack[]{items[36], items[37], items[38], items[39]}; }

    public ItemStack getItemInMainHand() { return orAir(items[held]); }

    public void setItemInMainHand(ItemStack item) { setItem(held, item); }

    public ItemStack getItemInOffHand() { return orAir(items[40]); }

    public void setItemInOffHand(ItemStack item) { setItem(40, item); }

    public ItemStack getBoots() { return items[36]; }

    public void setBoots(ItemStack item) { setItem(36, item); }

    public ItemStack getLeggings() { return items[37]; }

    public void setLeggings(ItemStack item) { setItem(37, item); }

    public ItemStack getChestplate() { return items[38]; }

    public void setChestplate(ItemStack item) { setItem(38, item); }

    public ItemStack getHelmet() { return items[39]; }

    public void setHelmet(ItemStack item) { setItem(39, item); }
}
