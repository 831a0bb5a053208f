package net.minecraft.world.item;

import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.bukkit.craftbukkit.inventory.CraftItemStack;

/** Stand-in for the server's item stack; it wraps the Bukkit stack and saves or parses the vanilla NBT form. */
public final class ItemStack {
    final org.bukkit.inventory.ItemStack stack;

    public ItemStack(org.bukkit.inventory.ItemStack stack) { this.stack = stack; }

    public org.bukkit.inventory.ItemStack bukkit() { return stack; }

    public boolean isEmpty() { return stack.getType().isAir() || stack.getAmount() <= 0; }

    /** {id, count, components}; empty stacks cannot be saved. */
    public Tag save(RegistryAccess registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return CraftItemStack.save(stack);
    }

    /** Empty when the tag is not an item or names no registered item. */
    public static Optional<ItemStack> parse(RegistryAccess registries, Tag tag) {
        if (!(tag instanceof CompoundTag c)) return Optional.empty();
        var type = registries.item(c.getString("id"));
        return type == null ? Optional.empty() : Optional.of(new ItemStack(CraftItemStack.load(type, c)));
    }
}
