package com.solviria.show;

import com.solviria.SolviRia;
import com.solviria.database.DatabaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Per-player Live View: spawns BlockDisplay entities ONLY for the watching player.
 *
 * For each violation block, spawns:
 *   1. Cube BlockDisplay (stained_glass at 1.05x scale)
 *   2. Vertical beam BlockDisplay (end_rod at 0.25x wide, up to the configured beam height)
 *
 * Refresh strategy:
 *   - Player joins a NEW chunk or world → full teardown and recreate
 *   - Player moves within the same chunk → entities stay
 *
 * Static BlockData constants avoid createBlockData() on every entity.
 */
public class LiveViewManager {

    // ─── Constants ──────────────────────────────────────────────

    /** Cube scale: 1.05x of a 1-block volume, slightly larger than the block. */
    private static final float BOX_SCALE = 1.05f;
    /** Beam width relative to a block. */
    private static final float BEAM_WIDTH = 0.25f;
    /** Cube centering: (1 - BOX_SCALE) / 2 */
    private static final float BOX_CENTER = -0.024999976f;
    /** Beam centering: (1 - BEAM_WIDTH) / 2 so it's centered on the block. */
    private static final float BEAM_CENTER = 0.375f;

    // ─── Static BlockData (avoid creating new ones per entity) ───

    private static final BlockData GLASS_RED;
    private static final BlockData GLASS_YELLOW;
    private static final BlockData END_ROD;

    static {
        // Bukkit.createBlockData asks the running server, so this class must not be loaded before
        // the server is up. Sharing one BlockData across all entities relies on setBlock not
        // changing it.
        GLASS_RED = Bukkit.createBlockData(Material.RED_STAINED_GLASS);
        GLASS_YELLOW = Bukkit.createBlockData(Material.YELLOW_STAINED_GLASS);
        END_ROD = Bukkit.createBlockData(Material.END_ROD);
    }

    // ─── State ──────────────────────────────────────────────────

    /** owner UUID → list of spawned BlockDisplay entities */
    private final Map<UUID, List<BlockDisplay>> ownerEntities = new HashMap<>();
    /** entity → owner UUID */
    private final Map<BlockDisplay, UUID> entityOwners = new HashMap<>();
    /** active session per player UUID */
    private final Map<UUID, LiveViewSession> sessions = new HashMap<>();

    private final SolviRia plugin;

    // ─── Record ─────────────────────────────────────────────────

    /** A violation block extracted from a UnifiedRecord for Live View. */
    record BlockViolation(int x, int y, int z, String severity) {}

    /** Active Live View session for a player. */
    record LiveViewSession(UUID playerUuid, World world,
                           int centerCx, int centerCz, int range) {}

    // ─── Constructor ────────────────────────────────────────────

    public LiveViewManager(SolviRia plugin) {
        this.plugin = plugin;
    }

    // ─── Public API ─────────────────────────────────────────────

    /**
     * Start Live View for a player: spawn violation markers within range.
     * If the player already has an active session, it is stopped instead.
     * @param range  Square chunk range: 1 = 1x1, 3 = 3x3, 5 = 5x5, etc.
     */
    public void startLiveView(Player player, int range) {
        // This is a toggle: calling it while a session is active stops Live View, and the range
        // argument is ignored.
        if (sessions.containsKey(player.getUniqueId())) {
            stopLiveView(player);
            return;
        }

        // Range is clamped to 1..maxRange. The upper clamp runs last, so a configured maxRange
        // below 1 wins over the lower bound.
        int maxRange = plugin.getConfigManager().getConfig().getInt("live_view.max_range_chunks", 8);
        if (range < 1) range = 1;
        if (range > maxRange) range = maxRange;

        final UUID uuid = player.getUniqueId();
        final World world = player.getWorld();
        // The player's chunk at start becomes the session centre that refreshLiveView compares
        // against.
        final int cx = player.getLocation().getChunk().getX();
        final int cz = player.getLocation().getChunk().getZ();

        List<BlockViolation> queried = queryViolationsInRange(world, cx, cz, range);
        int maxBlocks = plugin.getConfigManager().getConfig().getInt("live_view.max_highlight_blocks", 200);
        // Only the first maxBlocks results in query order are kept, and that order follows the
        // chunk loop. The copy detaches the list from the subList view.
        if (queried.size() > maxBlocks) {
            int total = queried.size();
            queried = new ArrayList<>(queried.subList(0, maxBlocks));
            // The warning is sent on a later tick through the scheduler.
            plugin.getServer().getScheduler().runTask(plugin, () ->
                player.sendMessage(plugin.getMessages().get("liveview.too_many_blocks",
                    "{total}", String.valueOf(total), "{max}", String.valueOf(maxBlocks)))
            );
        }
        double beamHeight = plugin.getConfigManager().getConfig().getDouble("live_view.beam_height", 256.0);
        // If the owner is not online, nothing is spawned, but the session below is still recorded.
        createAllEntities(uuid, world, queried, beamHeight);
        sessions.put(uuid, new LiveViewSession(uuid, world, cx, cz, range));

        plugin.getLogger().info("[LiveView] Started " + player.getName()
            + " world=" + world.getName() + " center=(" + cx + "," + cz + ")"
            + " range=" + range + " blocks=" + queried.size()
            + " entities=" + countEntitiesFor(uuid));

        // For example, range 3 gives 9 chunks.
        int totalChunks = range * range;
        player.sendMessage(plugin.getMessages().get("liveview.enabled",
            "{range}", String.valueOf(range), "{total}", String.valueOf(totalChunks)));
    }

    /** Stop Live View for a specific player, removing ALL entities for that UUID regardless of world. */
    public void stopLiveView(Player player) {
        final UUID uuid = player.getUniqueId();
        // Entities are removed only when a session existed. Entities left without a session stay
        // until cancelAllForPlayer or stopAll.
        LiveViewSession session = sessions.remove(uuid);
        if (session != null) {
            removeAllEntities(uuid);
            plugin.getLogger().info("[LiveView] Stopped " + player.getName());
            player.sendMessage(plugin.getMessages().get("liveview.disabled"));
        } else {
            player.sendMessage(plugin.getMessages().get("liveview.not_active"));
        }
    }

    /**
     * Rebuild the player's Live View if they have an active session and have moved
     * to a different chunk or world: remove the old entities, re-query and recreate.
     */
    public void refreshLiveView(final Player player) {
        final UUID uuid = player.getUniqueId();
        LiveViewSession session = sessions.get(uuid);
        if (session == null) return;

        World world = player.getWorld();
        int newCx = player.getLocation().getChunk().getX();
        int newCz = player.getLocation().getChunk().getZ();

        // Same chunk and same world: the existing entities are kept and nothing is re-queried.
        if (newCx == session.centerCx() && newCz == session.centerCz()
            && world.equals(session.world())) {
            return;
        }

        int range = session.range();
        // Old markers go before the new query, so the player never holds two sets.
        removeAllEntities(uuid);

        List<BlockViolation> queried = queryViolationsInRange(world, newCx, newCz, range);
        int maxBlocks = plugin.getConfigManager().getConfig().getInt("live_view.max_highlight_blocks", 200);
        // Truncates silently. Unlike startLiveView, no warning is sent here.
        if (queried.size() > maxBlocks) {
            queried = new ArrayList<>(queried.subList(0, maxBlocks));
        }
        double beamHeight = plugin.getConfigManager().getConfig().getDouble("live_view.beam_height", 256.0);
        createAllEntities(uuid, world, queried, beamHeight);

        // Replaces the session so the next comparison uses the new centre chunk.
        sessions.put(uuid, new LiveViewSession(uuid, world, newCx, newCz, range));
    }

    /** Cancel any active Live View session for this player (all entities). */
    public void cancelAllForPlayer(UUID playerUuid) {
        // Silent, and removes entities even when no session exists.
        sessions.remove(playerUuid);
        removeAllEntities(playerUuid);
    }

    /** Stop all Live View sessions. */
    public void stopAll() {
        // Keys are copied so removing entries during iteration does not throw
        // ConcurrentModificationException.
        for (UUID uuid : new HashSet<>(sessions.keySet())) {
            sessions.remove(uuid);
            removeAllEntities(uuid);
        }
        // Safety: catch any leftover entities from sessions that were already removed
        for (UUID uuid : new HashSet<>(ownerEntities.keySet())) {
            removeAllEntities(uuid);
        }
    }

    public boolean hasActiveSession(Player player) {
        return sessions.containsKey(player.getUniqueId());
    }

    /**
     * Hides ALL live-view BlockDisplay entities from a player, regardless of session.
     * The entities remain spawned.
     */
    public void hideAllLiveViewEntitiesFrom(Player player) {
        // Hides every owner's markers, including the player's own if any. createAllEntities hides
        // only from players online at that moment, so later viewers need this.
        if (ownerEntities.isEmpty()) return;
        for (List<BlockDisplay> list : ownerEntities.values()) {
            for (BlockDisplay e : list) {
                if (e.isValid()) player.hideEntity(plugin, e);
            }
        }
    }

    // ─── Entity Lifecycle ───────────────────────────────────────

    /** Create all BlockDisplay entities for a list of violation blocks and make them visible only to the owner. */
    private void createAllEntities(final UUID ownerUuid, final World world,
                                   final List<BlockViolation> blocks, double beamHeight) {
        // An offline owner gets nothing spawned, and ownerEntities is left unchanged.
        Player owner = plugin.getServer().getPlayer(ownerUuid);
        if (owner == null) return;

        // At most two entities per block: one cube and one beam.
        List<BlockDisplay> entities = new ArrayList<>(blocks.size() * 2);

        for (BlockViolation block : blocks) {
            // Only severity "ILLEGAL" is red. Every other non-CLEAN severity is yellow.
            boolean illegal = "ILLEGAL".equals(block.severity());
            BlockData glass = illegal ? GLASS_RED : GLASS_YELLOW;
            Color glow = illegal ? Color.RED : Color.YELLOW;
            int bx = block.x(), by = block.y(), bz = block.z();

            // 1. Cube highlight
            BlockDisplay box = world.spawn(new Location(world, bx, by, bz), BlockDisplay.class);
            box.setBlock(glass);
            // Non-persistent, so markers are never saved with the chunk and do not survive a
            // restart.
            box.setPersistent(false);
            box.setViewRange(512.0f);
            // Full block and sky light (15, 15) keeps markers visible in the dark.
            box.setBrightness(new Display.Brightness(15, 15));
            box.setGlowing(true);
            box.setGlowColorOverride(glow);
            // A 1.05 scale with a -0.025 offset spans -0.025..1.025 on each axis, centred on the
            // block.
            box.setTransformation(new Transformation(
                new Vector3f(BOX_CENTER, BOX_CENTER, BOX_CENTER),
                new Quaternionf(),
                new Vector3f(BOX_SCALE, BOX_SCALE, BOX_SCALE),
                new Quaternionf()
            ));
            // Zero interpolation applies the transformation at once instead of animating it.
            box.setInterpolationDelay(0);
            box.setInterpolationDuration(0);
            entities.add(box);
            entityOwners.put(box, ownerUuid);

            // 2. Vertical beam from block y+1 to beamHeight
            float height = (float) (beamHeight - by - 1);
            if (height > 0) {
                BlockDisplay beam = world.spawn(new Location(world, bx, by + 1, bz), BlockDisplay.class);
                beam.setBlock(END_ROD);
                beam.setPersistent(false);
                beam.setViewRange(512.0f);
                beam.setBrightness(new Display.Brightness(15, 15));
                beam.setGlowing(true);
                beam.setGlowColorOverride(glow);
                // A 0.375 offset with 0.25 width spans x and z 0.375..0.625, the block's middle.
                beam.setTransformation(new Transformation(
                    new Vector3f(BEAM_CENTER, 0, BEAM_CENTER),
                    new Quaternionf(),
                    new Vector3f(BEAM_WIDTH, height, BEAM_WIDTH),
                    new Quaternionf()
                ));
                beam.setInterpolationDelay(0);
                beam.setInterpolationDuration(0);
                entities.add(beam);
                entityOwners.put(beam, ownerUuid);
            }
        }

        // Show new entities to owner
        for (BlockDisplay e : entities) {
            owner.showEntity(plugin, e);
        }

        // Hide these entities from ALL other online players
        for (Player other : plugin.getServer().getOnlinePlayers()) {
            // Only players online now are hidden from. Later joiners rely on
            // hideAllLiveViewEntitiesFrom.
            if (!other.getUniqueId().equals(ownerUuid)) {
                for (BlockDisplay e : entities) {
                    other.hideEntity(plugin, e);
                }
            }
        }

        // Overwrites any earlier list for this owner. Callers remove the old list first, or those
        // entities would no longer be tracked.
        ownerEntities.put(ownerUuid, entities);
    }

    /** Remove all entities for a given owner. */
    private void removeAllEntities(UUID ownerUuid) {
        // Taken out of the map before despawning. A null list means nothing is tracked.
        List<BlockDisplay> entities = ownerEntities.remove(ownerUuid);
        if (entities == null) return;
        for (BlockDisplay e : entities) {
            entityOwners.remove(e);
            // An entity may already be gone, for example after a chunk unload since it is
            // non-persistent.
            if (e.isValid()) e.remove();
        }
    }

    /** Count all entities currently owned by a player. */
    private int countEntitiesFor(UUID ownerUuid) {
        List<BlockDisplay> list = ownerEntities.get(ownerUuid);
        return list != null ? list.size() : 0;
    }

    // ─── Database Query ─────────────────────────────────────────

    /**
     * Query all violations within a square chunk range centered at (centerCx, centerCz).
     * range=3 → 3x3 area. range=1 → single chunk. range=5 → 5x5 area.
     */
    private List<BlockViolation> queryViolationsInRange(World world,
                                                         int centerCx, int centerCz,
                                                         int range) {
        // For range 3 this gives offsets -1..+1. For range 4 it gives -1..+2, so even ranges reach
        // one chunk further in the positive direction.
        int halfBefore = (range - 1) / 2;
        int halfAfter = range / 2;
        int minCx = centerCx - halfBefore, minCz = centerCz - halfBefore;
        int maxCx = centerCx + halfAfter, maxCz = centerCz + halfAfter;
        String worldName = world.getName();

        // Several records can share one container location. Only the first becomes a
        // BlockViolation.
        Set<String> seen = new HashSet<>();
        List<BlockViolation> results = new ArrayList<>();
        DatabaseManager db = plugin.getDatabaseManager();

        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                for (DatabaseManager.UnifiedRecord r
                     : db.getRecordsByChunk(worldName, cx, cz, 1, Integer.MAX_VALUE)) {
                    // Records without a container location, or marked CLEAN, produce no marker.
                    if (r.containerLoc() == null || "CLEAN".equals(r.severity())) continue;
                    String key = worldName + "/" + r.containerLoc();
                    if (!seen.add(key)) continue;

                    // At least four comma-separated fields are required. Fields 1-3 are x, y, z,
                    // and field 0 is not used here.
                    String[] p = r.containerLoc().split(",");
                    if (p.length < 4) continue;
                    // Non-numeric coordinates are skipped silently.
                    try {
                        results.add(new BlockViolation(
                            Integer.parseInt(p[1]),
                            Integer.parseInt(p[2]),
                            Integer.parseInt(p[3]),
                            r.severity()
                        ));
                    } catch (NumberFormatException ignored) {}
                }
            }
        }
        return results;
    }
}
