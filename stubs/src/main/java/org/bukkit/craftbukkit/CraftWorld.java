/*
 * Keeps each world's chunks, keyed by packed chunk coordinates, with block types and container
 * inventories per position, and keeps all of the world's entities in one map.
 */
package org.bukkit.craftbukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Stand-in for CraftBukkit's world: blocks and block inventories per chunk, and entities.
 * It starts empty: chunks are saved to region files but never read back.
 */
public class CraftWorld implements World {
    final CraftServer server;
    final String name;
    final File folder;
    final Map<Long, CraftChunk> chunks = new HashMap<>();
    final Map<UUID, CraftEntity> entities = new LinkedHashMap<>();

    CraftWorld(CraftServer server, String name, File folder) {
        this.server = server;
        this.name = name;
        this.folder = folder;
        folder.mkdirs();
    }

    public String getName() { return name; }

    public File getWorldFolder() { return folder; }

    public CraftChunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(((long) x << 32) | (z & 0xFFFFFFFFL), k -> new CraftChunk(this, x, z));
    }

    public Chunk[] getLoadedChunks() { return chunks.values().stream().filter(CraftChunk::isLoaded).toArray(Chunk[]::new); }

    public Block getBlockAt(int x, int y, int z) { return new CraftBlock(this, x, y, z); }

    public <T extends Entity> T spawn(Location location, Class<T> type) {
        // Only block displays can be spawned through this method in this stub, whereas Bukkit's
        // spawn accepts any spawnable entity class.
        if (type != BlockDisplay.class) throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName());
        return type.cast(spawnEntity(location, EntityType.BLOCK_DISPLAY));
    }

    public CraftEntity spawnEntity(Location loc, EntityType type) {
        CraftEntity e = switch (type) {
            case VILLAGER -> new CraftEntity.InventoryMob(8);
            case DONKEY -> new CraftEntity.InventoryMob(15);
            case ZOMBIE, SKELETON, COW -> new CraftEntity.Living();
            case ARMOR_STAND -> new CraftEntity.Stand();
            case ITEM_FRAME -> new CraftEntity.Frame();
            case CHEST_MINECART, OAK_CHEST_BOAT -> new CraftEntity.Storage(27);
            case HOPPER_MINECART -> new CraftEntity.Storage(5);
            case BLOCK_DISPLAY -> new CraftEntity.Display();
            case PLAYER -> throw new IllegalArgumentException("Players join, they are not spawned");
        };
        e.type = type;
        // The yaw and pitch of the given location are dropped here, whereas Bukkit keeps the spawn
        // location's rotation.
        e.location = new Location(this, loc.getX(), loc.getY(), loc.getZ());
        entities.put(e.id, e);
        CraftChunk chunk = getChunkAt(loc.getBlockX() >> 4, loc.getBlockZ() >> 4);
        chunk.loaded = true;
        chunk.dirty |= type != EntityType.BLOCK_DISPLAY;
        return e;
    }

    List<CraftEntity> entitiesIn(int cx, int cz) {
        List<CraftEntity> list = new ArrayList<>();
        for (CraftEntity e : entities.values()) {
            if (e.location.getBlockX() >> 4 == cx && e.location.getBlockZ() >> 4 == cz) list.add(e);
        }
        return list;
    }
}

/** A 16x16 column: block types and container inventories by position. */
class CraftChunk implements Chunk {
    record Pos(int x, int y, int z) {}

    final CraftWorld world;
    final int x, z;
    final Map<Pos, Material> blocks = new LinkedHashMap<>();
    final Map<Pos, CraftInventory> containers = new LinkedHashMap<>();
    boolean loaded, dirty;

    CraftChunk(CraftWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public int getX() { return x; }

    public int getZ() { return z; }

    public World getWorld() { return world; }

    public boolean isLoaded() { return loaded; }

    /**
     * The generate flag is ignored and loading always succeeds in this stub, whereas Bukkit
     * returns false for load(false) on a chunk that was never generated.
     */
    public boolean load(boolean generate) { return loaded = true; }

    /** With save set, a changed chunk is written to its region file. */
    public boolean unload(boolean save) {
        if (save && dirty) WorldStore.saveChunk(this);
        loaded = false;
        return true;
    }

    public BlockState[] getTileEntities() {
        return containers.keySet().stream().map(p -> new CraftBlock(world, p.x(), p.y(), p.z()).getState()).toArray(BlockState[]::new);
    }

    public Entity[] getEntities() {
        // Players are left out in this stub, unlike Bukkit, whose chunk entity list includes
        // players standing in the chunk.
        return world.entitiesIn(x, z).stream().filter(e -> !(e instanceof CraftPlayer)).toArray(Entity[]::new);
    }
}

/** One position of a world. */
class CraftBlock implements Block {
    final CraftWorld world;
    final int x, y, z;

    CraftBlock(CraftWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    CraftChunk chunk() { return world.getChunkAt(x >> 4, z >> 4); }

    CraftChunk.Pos pos() { return new CraftChunk.Pos(x, y, z); }

    public Material getType() { return chunk().blocks.getOrDefault(pos(), Material.AIR); }

    /** A container block gets an empty inventory of its size; its old contents are gone. */
    public void setType(Material type) {
        CraftChunk c = chunk();
        c.loaded = c.dirty = true;
        c.containers.remove(pos());
        if (type.isAir()) c.blocks.remove(pos()); else c.blocks.put(pos(), type);
        if (type.containerSize() > 0) {
            c.containers.put(pos(), new CraftInventory(getState() instanceof InventoryHolder h ? h : null, type.containerSize(), type.name()));
        }
    }

    public BlockState getState() {
        Material type = getType();
        if (type.containerSize() == 0) return new State(this, type);
        return type == Material.CHEST || type == Material.TRAPPED_CHEST ? new ChestState(this, type) : new ContainerState(this, type);
    }

    static class State implements BlockState {
        final CraftBlock block;
        final Material type;

        State(CraftBlock block, Material type) {
            this.block = block;
            this.type = type;
        }

        public Material getType() { return type; }

        public org.bukkit.Location getLocation() { return new org.bukkit.Location(block.world, block.x, block.y, block.z); }
    }

    static class ContainerState extends State implements InventoryHolder {
        ContainerState(CraftBlock block, Material type) { super(block, type); }

        public Inventory getInventory() { return block.chunk().containers.get(block.pos()); }
    }

    static class ChestState extends ContainerState implements Chest {
        ChestState(CraftBlock block, Material type) { super(block, type); }

        public Inventory getBlockInventory() { return getInventory(); }
    }
}

record CraftBlockData(Material getMaterial) implements BlockData {}
