package com.solviria.whitelist;

import com.solviria.SolviRia;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 玩家白名单
 *
 * <p>缓存保存小写的玩家 UUID 字符串。
 */
public class PlayerWhitelistManager {

    private final SolviRia plugin;

    /** 玩家 UUID 字符串集合 */
    private final Set<String> cache = ConcurrentHashMap.newKeySet();

    public PlayerWhitelistManager(SolviRia plugin) {
        this.plugin = plugin;
        loadCache();
    }

    /** 从数据库重新加载玩家白名单 */
    public void loadCache() {
        // Clear first so rows deleted from the database do not survive a reload.
        cache.clear();
        for (var entry : plugin.getDatabaseManager().loadPlayerWhitelist()) {
            // ConcurrentHashMap rejects null, so a row without a UUID is skipped.
            if (entry.playerUuid() == null) continue;
            // Lower-cased to match UUID.toString(), whatever case the row was written in.
            cache.add(entry.playerUuid().trim().toLowerCase(Locale.ROOT));
        }
        plugin.getLogger().info("Player whitelist loaded: " + cache.size() + " players");
    }
}
