package org.bukkit.entity;

import java.util.Locale;

/** Stand-in for Bukkit's EntityType: only the types the plugin, the console and the tests use. */
public enum EntityType {
    PLAYER, VILLAGER, ZOMBIE, SKELETON, COW, DONKEY, ARMOR_STAND, ITEM_FRAME, CHEST_MINECART, HOPPER_MINECART,
    OAK_CHEST_BOAT, BLOCK_DISPLAY;

    /** The vanilla translation key, e.g. entity.minecraft.villager. */
    public String translationKey() { return "entity.minecraft." + name().toLowerCase(Locale.ROOT); }
}
