package com.solviria.scanner;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.bukkit.craftbukkit.inventory.CraftItemStack;
import org.bukkit.inventory.ItemStack;

/**
 * 按点分路径读取物品存档形式（id, count, components）中的 NBT 节点
 */
public final class ItemAccessor {

    private ItemAccessor() {}

    /**
     * 例如 "components.minecraft:lore.0"；数字段按下标取列表元素。路径不存在时返回 null。
     */
    public static Tag resolvePath(ItemStack item, String path) {
        if (item == null || item.getType().isAir() || path == null || path.isEmpty()) return null;
        Tag node = CraftItemStack.asNMSCopy(item).save(NbtUtil.registryAccess());
        for (String part : path.split("\\.")) {
            if (node instanceof CompoundTag ct) {
                node = ct.get(part);
            } else if (node instanceof ListTag lt && part.matches("\\d{1,9}")) {
                int i = Integer.parseInt(part);
                node = i < lt.size() ? lt.get(i) : null;
            } else {
                return null;
            }
            if (node == null) return null;
        }
        return node;
    }
}
