/*
 * Player-only debug command for the held item. It shows the material and the hash from the item
 * hash service, then compares that hash with a SHA-256 computed here over the serialized item, set
 * to amount 1 and damage 0. It then lists the IDs of registered-item entries whose stored hash
 * equals the service hash. Every path returns true.
 */
package com.solviria.command;

import com.solviria.SolviRia;
import com.solviria.config.Messages;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;

/**
 * hash 子命令 - 显示手持物品的哈希值和白名单状态
 */
public class HashCommandHandler implements SubCommandHandler {

    private final SolviRia plugin;

    public HashCommandHandler(SolviRia plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean handle(CommandSender sender, String[] args) {
        Messages msg = plugin.getMessages();
        // The console and other non-players get a message and nothing else.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(msg.get("hash.player_only"));
            return true;
        }

        ItemStack item = player.getInventory().getItemInMainHand();
        // An empty main hand reads as an air type and stops here.
        if (item.getType().isAir()) {
            sender.sendMessage(msg.get("hash.hold_item"));
            return true;
        }

        String mat = item.getType().name();

        // 用缓存哈希
        String cachedHash = plugin.getItemHashService().computeHash(item);
        // 用直接NBT哈希（调试用）
        String directHash = computeHashDirect(item);

        sender.sendMessage(msg.get("hash.header"));
        sender.sendMessage(msg.get("hash.material", "{mat}", mat));

        if (cachedHash != null) {
            sender.sendMessage(msg.get("hash.sha256", "{hash}", cachedHash));
            // The short form is the first eight characters of the service hash.
            sender.sendMessage(msg.get("hash.short_hash", "{hash}", cachedHash.substring(0, 8)));
        }

        // 调试：直接NBT哈希对比
        if (directHash != null && cachedHash != null && !directHash.equals(cachedHash)) {
            sender.sendMessage(msg.get("hash.cache_mismatch"));
            sender.sendMessage(msg.get("hash.direct_compute", "{hash}", directHash));
        } else if (directHash != null && cachedHash != null) {
            sender.sendMessage(msg.get("hash.cache_consistent"));
        }

        // 检查是否在白名单
        var wlEntries = plugin.getRegisteredItemManager().listEntries();
        List<Integer> matchingIds = new ArrayList<>();
        // Every entry is scanned, so several entries with the same hash are all listed, printed
        // like "[3, 7]".
        for (var e : wlEntries) {
            // 如果缓存哈希和白名单条目的哈希匹配 → 显示ID
            if (cachedHash != null && cachedHash.equals(e.itemHash())) {
                matchingIds.add(e.id());
            }
        }

        if (!matchingIds.isEmpty()) {
            sender.sendMessage(msg.get("hash.in_whitelist", "{ids}", matchingIds.toString()));
        } else {
            sender.sendMessage(msg.get("hash.not_in_whitelist"));
        }

        return true;
    }

    /**
     * 直接对ItemStack计算SHA-256（不用缓存，调试用）
     */
    private String computeHashDirect(ItemStack item) {
        if (item == null || item.getType().isAir()) return null;
        try {
            // The clone keeps the changes below off the item in the player's hand.
            ItemStack copy = item.clone();
            // Amount 1 and damage 0 make stack size and wear irrelevant, so a stack of 64 and a
            // worn single hash alike.
            copy.setAmount(1);
            if (copy.getItemMeta() instanceof Damageable dmg) {
                dmg.setDamage(0);
                copy.setItemMeta(dmg);
            }
            byte[] nbtBytes = copy.serializeAsBytes();
            var digest = MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = digest.digest(nbtBytes);
            // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters.
            // For example, byte 10 becomes "0a".
            var sb = new StringBuilder(hashBytes.length * 2);
            for (byte b : hashBytes) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure, including serialization or digest lookup, is logged as a warning. The
            // null return skips the comparison messages.
            plugin.getLogger().warning(plugin.getMessages().get("hash.compute_failed") + ": " + e.getMessage());
            return null;
        }
    }
}
