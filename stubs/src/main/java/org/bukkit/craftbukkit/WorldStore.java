/*
 * Keeps only inventories, ender chest, held slot, position and name for players, and only block
 * entities and entities for chunks. Vanilla saves also carry health, terrain sections and much
 * more, so none of that is written or read here.
 */
package org.bukkit.craftbukkit;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.DeflaterOutputStream;

import net.minecraft.nbt.ArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.inventory.CraftItemStack;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Stand-in for the server's storage: player data (world/playerdata/<uuid>.dat, gzip NBT) and chunks in
 * region files (region/r.X.Z.mca for block entities, entities/r.X.Z.mca for entities), in the vanilla layout.
 */
final class WorldStore {
    private static final Logger LOG = Logger.getLogger("Server");

    private WorldStore() {}

    static void indexPlayers(CraftWorld world, Map<String, String> names) {
        File[] files = new File(world.folder, "playerdata").listFiles((d, n) -> n.endsWith(".dat"));
        if (files == null) return;
        for (File f : files) {
            try (var in = new FileInputStream(f)) {
                String name = NbtIo.readCompressed(in).getCompound("bukkit").getString("lastKnownName");
                if (!name.isEmpty()) names.put(name.toLowerCase(Locale.ROOT), name);
            } catch (IOException e) {
                LOG.warning("Cannot read " + f + ": " + e);
            }
        }
    }

    /** Inventory (0-35, 100-103 armour, -106 off hand), EnderItems, position and name. */
    static void savePlayer(CraftPlayer p) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("DataVersion", CraftItemStack.DATA_VERSION);
        ListTag inv = new ListTag();
        for (int i = 0; i < 41; i++) {
            int slot = i < 36 ? i : i < 40 ? 100 + i - 36 : -106;
            addItem(inv, slot, p.inventory.getItem(i));
        }
        tag.put("Inventory", inv);
        tag.put("EnderItems", items(p.enderChest));
        tag.putInt("SelectedItemSlot", p.inventory.held);
        tag.put("Pos", pos(p.location));
        tag.putString("Dimension", "minecraft:overworld");
        // CraftBukkit records a player's world by UUID (WorldUUIDMost and WorldUUIDLeast), while
        // this stub stores its name under bukkit_world and always writes the overworld as the
        // dimension.
        tag.putString("bukkit_world", p.getWorld().getName());
        CompoundTag bukkit = new CompoundTag();
        bukkit.putString("lastKnownName", p.name);
        tag.put("bukkit", bukkit);
        File file = new File(p.server.createWorld("world").folder, "playerdata/" + p.id + ".dat");
        file.getParentFile().mkdirs();
        try (var out = new FileOutputStream(file)) {
            NbtIo.writeCompressed(tag, out);
        } catch (IOException e) {
            LOG.warning("Cannot save " + file + ": " + e);
        }
    }

    static void loadPlayer(CraftPlayer p) {
        File file = new File(p.server.createWorld("world").folder, "playerdata/" + p.id + ".dat");
        if (!file.exists()) return;
        try (var in = new FileInputStream(file)) {
            CompoundTag tag = NbtIo.readCompressed(in);
            for (Tag t : tag.getList("Inventory", 10)) {
                CompoundTag c = (CompoundTag) t;
                int slot = c.getInt("Slot");
                int i = slot >= 0 && slot < 36 ? slot : slot >= 100 && slot <= 103 ? slot - 64 : slot == -106 ? 40 : -1;
                if (i >= 0) p.inventory.setItem(i, item(c));
            }
            for (Tag t : tag.getList("EnderItems", 10)) p.enderChest.setItem(((CompoundTag) t).getInt("Slot"), item((CompoundTag) t));
            p.inventory.held = tag.getInt("SelectedItemSlot");
            ListTag pos = tag.getList("Pos", 6);
            if (pos.size() == 3) {
                p.location = new Location(p.server.createWorld(tag.contains("bukkit_world") ? tag.getString("bukkit_world") : "world"),
                        num(pos.get(0)), num(pos.get(1)), num(pos.get(2)));
            }
        } catch (IOException e) {
            LOG.warning("Cannot load " + file + ": " + e);
        }
    }

    /** Writes the chunk's block entities and entities into their region files; other chunks there stay. */
    static void saveChunk(CraftChunk c) {
        CompoundTag level = new CompoundTag();
        level.putInt("DataVersion", CraftItemStack.DATA_VERSION);
        level.putInt("xPos", c.x);
        level.putInt("zPos", c.z);
        level.putString("Status", "minecraft:full");
        ListTag blockEntities = new ListTag();
        c.containers.forEach((pos, inv) -> {
            CompoundTag be = new CompoundTag();
            be.putString("id", "minecraft:" + c.blocks.get(pos).name().toLowerCase(Locale.ROOT));
            be.putInt("x", pos.x());
            be.putInt("y", pos.y());
            be.putInt("z", pos.z());
            be.put("Items", items(inv));
            blockEntities.add(be);
        });
        level.put("block_entities", blockEntities);
        CompoundTag ents = new CompoundTag();
        ents.putInt("DataVersion", CraftItemStack.DATA_VERSION);
        ents.put("Position", new ArrayTag((byte) 11, new long[]{c.x, c.z}));
        ListTag list = new ListTag();
        for (CraftEntity e : c.world.entitiesIn(c.x, c.z)) {
            if (e instanceof CraftPlayer || !e.persistent) continue;
            list.add(entity(e));
        }
        ents.put("Entities", list);
        try {
            writeRegion(new File(c.world.folder, "region"), c.x, c.z, level);
            writeRegion(new File(c.world.folder, "entities"), c.x, c.z, ents);
            c.dirty = false;
        } catch (IOException e) {
            LOG.warning("Cannot save chunk " + c.x + "," + c.z + ": " + e);
        }
    }

    private static CompoundTag entity(CraftEntity e) {
        CompoundTag t = new CompoundTag();
        t.putString("id", "minecraft:" + e.type.name().toLowerCase(Locale.ROOT));
        long hi = e.id.getMostSignificantBits(), lo = e.id.getLeastSignificantBits();
        t.put("UUID", new ArrayTag((byte) 11, new long[]{(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo}));
        t.put("Pos", pos(e.location));
        if (e.customName != null) t.putString("CustomName", e.customName);
        if (e instanceof CraftEntity.Living l) {
            ListTag armor = new ListTag(), hands = new ListTag();
            for (int i = 2; i < 6; i++) armor.add(save(l.equipment.slots[i]));
            for (int i = 0; i < 2; i++) hands.add(save(l.equipment.slots[i]));
            t.put("ArmorItems", armor);
            t.put("HandItems", hands);
        }
        if (e.inventory() != null) t.put("Items", items(e.inventory()));
        if (e instanceof CraftEntity.Frame f && f.item != null) t.put("Item", save(f.item));
        return t;
    }

    /**
     * Reads every chunk the file holds, then rewrites the whole file on each save, packing chunks
     * from sector 2 in slot order and giving each the current time. Vanilla's region file instead
     * writes only the changed chunk into free sectors.
     */
    private static void writeRegion(File dir, int cx, int cz, CompoundTag chunk) throws IOException {
        dir.mkdirs();
        File file = new File(dir, "r." + (cx >> 5) + "." + (cz >> 5) + ".mca");
        byte[][] data = new byte[1024][];
        if (file.exists()) {
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                for (int i = 0; i < 1024; i++) {
                    raf.seek(i * 4L);
                    int loc = raf.readInt();
                    if (loc == 0) continue;
                    raf.seek((long) (loc >>> 8) * 4096);
                    data[i] = new byte[raf.readInt() + 4];
                    raf.seek((long) (loc >>> 8) * 4096);
                    raf.readFully(data[i]);
                }
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(body))) {
            NbtIo.write(chunk, out);
        }
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        DataOutputStream eo = new DataOutputStream(entry);
        eo.writeInt(body.size() + 1);
        eo.writeByte(2);
        body.writeTo(eo);
        data[(cx & 31) + (cz & 31) * 32] = entry.toByteArray();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(0);
            int sector = 2;
            for (int i = 0; i < 1024; i++) {
                if (data[i] == null) continue;
                int sectors = (data[i].length + 4095) / 4096;
                raf.seek(i * 4L);
                raf.writeInt(sector << 8 | sectors);
                raf.seek(4096 + i * 4L);
                raf.writeInt((int) (System.currentTimeMillis() / 1000));
                raf.seek(sector * 4096L);
                raf.write(data[i]);
                raf.write(new byte[sectors * 4096 - data[i].length]);
                sector += sectors;
            }
            if (raf.length() < 8192) raf.setLength(8192);
        }
    }

    static ListTag items(Inventory inv) {
        ListTag list = new ListTag();
        for (int i = 0; i < inv.getSize(); i++) addItem(list, i, inv.getItem(i));
        return list;
    }

    private static void addItem(ListTag list, int slot, ItemStack item) {
        if (item == null || item.getType().isAir()) return;
        CompoundTag t = CraftItemStack.save(item);
        t.putByte("Slot", slot);
        list.add(t);
    }

    private static CompoundTag save(ItemStack item) { return item == null ? new CompoundTag() : CraftItemStack.save(item); }

    private static ItemStack item(CompoundTag c) {
        Material m = new net.minecraft.core.RegistryAccess().item(c.getString("id"));
        return m == null ? null : CraftItemStack.load(m, c);
    }

    private static ListTag pos(Location l) {
        ListTag pos = new ListTag();
        pos.add(NumericTag.ofDouble(l.getX()));
        pos.add(NumericTag.ofDouble(l.getY()));
        pos.add(NumericTag.ofDouble(l.getZ()));
        return pos;
    }

    private static double num(Tag t) { return ((NumericTag) t).getAsNumber().doubleValue(); }

}
