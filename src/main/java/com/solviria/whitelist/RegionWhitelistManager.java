package com.solviria.whitelist;

import com.solviria.SolviRia;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 区域白名单（按区块）
 *
 * <p>缓存键格式为 "world:cx:cz"。
 */
public class RegionWhitelistManager {

    private final SolviRia plugin;

    /** "world:cx:cz" 键集合 */
    private final Set<String> cache = ConcurrentHashMap.newKeySet();

    public RegionWhitelistManager(SolviRia plugin) {
        this.plugin = plugin;
        loadCache();
    }

    /** 从数据库重新加载区域白名单 */
    public void loadCache() {
        // Clear first so rows deleted from the database do not survive a reload.
        cache.clear();
        for (var entry : plugin.getDatabaseManager().loadRegionWhitelist()) {
            // A row without a world cannot match any chunk, so it is skipped.
            if (entry.world() == null) continue;
            cache.add(entry.world() + ":" + entry.chunkX() + ":" + entry.chunkZ());
        }
        plugin.getLogger().info("Region whitelist loaded: " + cache.size() + " chunks");
    }
}
