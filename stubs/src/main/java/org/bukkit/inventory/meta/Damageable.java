package org.bukkit.inventory.meta;

/** Stand-in for Bukkit's Damageable meta: the damage taken by a tool or armour piece. */
public interface Damageable extends ItemMeta {
    void setDamage(int damage);
}
