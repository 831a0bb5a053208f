package net.minecraft.core;

import org.bukkit.Material;

/** Stand-in for the server's registries: here only the item registry, resolving ids such as "minecraft:chest". */
public final class RegistryAccess {
    /** The item registered under id, or null. */
    public Material item(String id) {
        String name = id.startsWith("minecraft:") ? id.substring(10) : id;
        Material m = Material.getMaterial(name.toUpperCase(java.util.Locale.ROOT));
        return m != null && m.isItem() ? m : null;
    }
}
