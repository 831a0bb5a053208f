package com.solviria.scanner;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;

/**
 * 物品哈希：数量归一为 1、耐久归零后，对序列化字节取 SHA-256（与 hash 命令的直接计算相同）
 */
public class ItemHashService {

    /** 归一化后的物品 → 哈希 */
    private final Map<ItemStack, String> cache = new ConcurrentHashMap<>();

    /** 带缓存的哈希；空气或 null 返回 null */
    public String computeHash(ItemStack item) {
        if (item == null || item.getType().isAir()) return null;
        return cache.computeIfAbsent(normalize(item), ItemHashService::sha256);
    }

    /** 重新计算哈希（不读缓存）并写回缓存，用于注册 */
    public String resolve(ItemStack item) {
        if (item == null || item.getType().isAir()) return null;
        ItemStack key = normalize(item);
        String hash = sha256(key);
        cache.put(key, hash);
        return hash;
    }

    private static ItemStack normalize(ItemStack item) {
        ItemStack copy = item.clone();
        copy.setAmount(1);
        if (copy.getItemMeta() instanceof Damageable dmg) {
            dmg.setDamage(0);
            copy.setItemMeta(dmg);
        }
        return copy;
    }

    private static String sha256(ItemStack normalized) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(normalized.serializeAsBytes()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
