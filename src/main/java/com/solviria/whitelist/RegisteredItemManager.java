/*
 * Keeps an in-memory copy of the registered-item rows that the database manager stores, so
 * scan-time checks never query the database. loadCache fills two structures together. The first is
 * a map from item hash to the set of bound player UUIDs, which answers the yes/no queries. The
 * second is a list of full entries, which serves listing, removal by id and owner names. Register,
 * remove and clear run the database call first and update both structures only in the returned
 * future's callback.
 */
package com.solviria.whitelist;

import com.solviria.SolviRia;
import com.solviria.database.DatabaseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 预注册物品白名单（哈希 + 玩家双重校验）
 *
 * <p>统一模型：每条记录绑定特定玩家。有玩家时跳过扫描需同时满足：
 * <ol>
 *   <li>物品哈希在注册表中</li>
 *   <li>当前玩家的 UUID 与该条目绑定的 player_uuid 匹配</li>
 * </ol>
 * 无玩家时仅检查哈希是否已注册。
 */
public class RegisteredItemManager {

    private final SolviRia plugin;

    /** hash → 该哈希绑定的所有玩家 UUID */
    private final Map<String, Set<UUID>> cache = new ConcurrentHashMap<>();

    /** 完整条目列表 */
    private final List<DatabaseManager.RegisteredItemEntry> entries = new ArrayList<>();

    /**
     * Loads the cache right away, so the plugin's database manager must already be available when
     * this is constructed.
     */
    public RegisteredItemManager(SolviRia plugin) {
        this.plugin = plugin;
        loadCache();
    }

    /** 从数据库加载全部条目到内存缓存 */
    public void loadCache() {
        // Both structures are cleared first so that a reload replaces the old contents instead of
        // adding to them.
        cache.clear();
        entries.clear();
        var dbEntries = plugin.getDatabaseManager().loadRegisteredItems();
        for (var entry : dbEntries) {
            try {
                UUID uuid = UUID.fromString(entry.playerUuid());
                // Duplicate bindings of the same hash and player collapse into one set member but
                // still add one list entry each, so the entry count can exceed the sum of the set
                // sizes.
                cache.computeIfAbsent(entry.itemHash(), k -> ConcurrentHashMap.newKeySet()).add(uuid);
                entries.add(entry);
            } catch (IllegalArgumentException e) {
                // A row whose player UUID does not parse is left out of both structures, so the
                // logged count can be lower than the number of stored rows.
                plugin.getLogger().warning("Invalid UUID in registered_items: " + entry.playerUuid());
            }
        }
        plugin.getLogger().info("Registered items loaded: "
                + entries.size() + " bindings for " + cache.size() + " unique items");
    }

    // ════════════════════════════════════
    //  查询 — 核心业务判断
    // ════════════════════════════════════

    /**
     * 该哈希是否已被任意玩家注册？
     */
    public boolean isRegisteredForAny(String itemHash) {
        // A null hash counts as unregistered; passing it to ConcurrentHashMap.get would throw
        // instead.
        if (itemHash == null) return false;
        var players = cache.get(itemHash);
        return players != null && !players.isEmpty();
    }

    /**
     * 该哈希是否已被指定玩家注册？
     * 核心判断：物品哈希 + 玩家 UUID 双重校验。
     */
    public boolean isRegisteredForPlayer(String itemHash, UUID playerUuid) {
        if (itemHash == null || playerUuid == null) return false;
        var players = cache.get(itemHash);
        return players != null && players.contains(playerUuid);
    }

    /**
     * 扫描时跳过判断：
     * 有玩家时 → 查找确切匹配;
     * 无玩家时 → 仅检查哈希存在性。
     */
    public boolean shouldSkip(String itemHash, UUID playerUuid) {
        if (itemHash == null) return false;
        // Example: for a hash bound only to player A, (hash, null) gives true, (hash, A) gives
        // true and (hash, B) gives false.
        if (playerUuid == null) return isRegisteredForAny(itemHash);
        return isRegisteredForPlayer(itemHash, playerUuid);
    }

    // ════════════════════════════════════
    //  注册与移除
    // ════════════════════════════════════

    /**
     * 注册物品哈希（绑定到指定玩家）
     * 返回的 ID 非负时才写入缓存
     */
    public CompletableFuture<Integer> registerItem(
            String itemHash, String itemSnapshot,
            UUID playerUuid, String playerName, String registeredBy) {
        // playerUuid must be non-null, since its string form is sent to the database and also
        // stored in the new entry.
        return plugin.getDatabaseManager()
                .addRegisteredItem(itemHash, itemSnapshot,
                        playerUuid.toString(), playerName, registeredBy)
                .thenApply(id -> {
                    // A negative id means the row was not stored, so the cache and list are left unchanged.
                    if (id >= 0) {
                        cache.computeIfAbsent(itemHash, k -> ConcurrentHashMap.newKeySet())
                                .add(playerUuid);
                        entries.add(new DatabaseManager.RegisteredItemEntry(id, itemHash, itemSnapshot,
                                playerUuid.toString(), playerName, registeredBy));
                    }
                    return id;
                });
    }

    /** 按 ID 移除一条绑定 */
    public CompletableFuture<Void> removeEntry(int id) {
        // The entry is found before the delete so that its hash and UUID are known when the
        // callback runs. If no entry has this id, the database delete still runs but the cache is
        // left untouched.
        var found = entries.stream()
                .filter(e -> e.id() == id)
                .findFirst()
                .orElse(null);

        return plugin.getDatabaseManager().removeRegisteredItem(id)
                .thenRun(() -> {
                    if (found != null) {
                        UUID uuid = UUID.fromString(found.playerUuid());
                        var players = cache.get(found.itemHash());
                        if (players != null) {
                            players.remove(uuid);
                            // Dropping the emptied set keeps the hash from looking registered to
                            // the other queries.
                            if (players.isEmpty()) cache.remove(found.itemHash());
                        }
                        entries.remove(found);
                    }
                });
    }

    /** 清空所有注册物品 */
    public CompletableFuture<Void> clearAll() {
        return plugin.getDatabaseManager().clearRegisteredItems()
                .thenAccept(count -> {
                    cache.clear();
                    entries.clear();
                    plugin.getLogger().info("Cleared " + count + " registered item bindings");
                });
    }

    // ════════════════════════════════════
    //  查询
    // ════════════════════════════════════

    public List<DatabaseManager.RegisteredItemEntry> listEntries() {
        // Returns a read-only snapshot copy, so later registrations do not show up in a list a
        // caller already holds.
        return Collections.unmodifiableList(new ArrayList<>(entries));
    }

    /** 获取某哈希已注册的绑定数量 */
    public int getRegistrationCount(String itemHash) {
        Set<UUID> players = cache.get(itemHash);
        return players != null ? players.size() : 0;
    }

    /** 获取某哈希的所有注册者名称 */
    public String getOwnerNames(String itemHash) {
        Set<UUID> uuids = cache.get(itemHash);
        if (uuids == null || uuids.isEmpty()) return "unknown";
        List<String> names = new ArrayList<>();
        // Takes the first entry's name for each bound UUID, in the set's iteration order.
        for (UUID uuid : uuids) {
            for (var e : entries) {
                if (e.itemHash().equals(itemHash) && uuid.toString().equals(e.playerUuid())) {
                    names.add(e.playerName());
                    break;
                }
            }
        }
        // 补充其余同哈希条目的名称（去重）
        for (var e : entries) {
            // Example: entries (h, A, "Ann") and (h, B, "Bob") give "Ann, Bob" or "Bob, Ann",
            // depending on the set's order. A repeated name appears only once.
            if (e.itemHash().equals(itemHash)) {
                String name = e.playerName();
                if (!names.contains(name)) names.add(name);
            }
        }
        return names.isEmpty() ? "unknown" : String.join(", ", names);
    }
}
