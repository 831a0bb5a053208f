package com.solviria.scanner;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;

import org.bukkit.inventory.ItemStack;

/**
 * 直接读取区域文件（region/r.X.Z.mca 的方块实体，entities/r.X.Z.mca 的实体）中的容器物品，
 * 用于实时扫描没有结果的区块。标志与 ContainerUtil.findContainers 相同。
 */
public final class McaChunkReader {

    private McaChunkReader() {}

    public record SlotItemNbt(int slot, ItemStack item) {}

    public record ContainerFromNbt(String containerType, int worldX, int worldY, int worldZ, List<SlotItemNbt> items) {}

    public static List<ContainerFromNbt> readChunkItems(File worldFolder, int cx, int cz, RegistryAccess registries,
                                                        boolean blocks, boolean itemFrames, boolean armorStands,
                                                        boolean storageEntities, boolean entityEquipment) {
        List<ContainerFromNbt> result = new ArrayList<>();
        CompoundTag chunk = blocks ? readChunk(new File(worldFolder, "region"), cx, cz) : null;
        if (chunk != null) {
            for (Tag t : chunk.getList("block_entities", 10)) {
                CompoundTag be = (CompoundTag) t;
                if (!be.contains("Items")) continue;
                add(result, typeName(be.getString("id")), be.getInt("x"), be.getInt("y"), be.getInt("z"),
                        slotted(registries, be.getList("Items", 10)));
            }
        }
        CompoundTag entities = readChunk(new File(worldFolder, "entities"), cx, cz);
        if (entities == null) return result;
        for (Tag t : entities.getList("Entities", 10)) {
            CompoundTag e = (CompoundTag) t;
            String type = typeName(e.getString("id"));
            ListTag pos = e.getList("Pos", 6);
            if (pos.size() < 3) continue;
            int x = floor(pos.get(0)), y = floor(pos.get(1)), z = floor(pos.get(2));
            if (type.endsWith("ITEM_FRAME")) {
                if (!itemFrames) continue;
                List<SlotItemNbt> items = new ArrayList<>();
                add(items, 0, e.contains("Item") ? NbtUtil.parseItem(registries, e.getCompound("Item")) : null);
                add(result, "ITEM_FRAME", x, y, z, items);
            } else if (type.equals("ARMOR_STAND")) {
                if (armorStands) add(result, "ARMOR_STAND", x, y, z, equipment(registries, e));
            } else {
                if (e.contains("Items") && storageEntities) {
                    add(result, ContainerUtil.storageType(type), x, y, z, slotted(registries, e.getList("Items", 10)));
                }
                if ((e.contains("ArmorItems") || e.contains("HandItems")) && entityEquipment) {
                    add(result, "ENTITY_EQUIPMENT", x, y, z, equipment(registries, e));
                }
            }
        }
        return result;
    }

    /** 读取区块的根标签；文件或区块不存在、或格式损坏时返回 null */
    static CompoundTag readChunk(File dir, int cx, int cz) {
        File file = new File(dir, "r." + (cx >> 5) + "." + (cz >> 5) + ".mca");
        if (!file.isFile()) return null;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // 头部：1024 个位置项（3 字节扇区偏移 + 1 字节扇区数）
            raf.seek(4L * ((cx & 31) + (cz & 31) * 32));
            int location = raf.readInt();
            if (location == 0) return null;
            raf.seek((long) (location >>> 8) * 4096);
            int length = raf.readInt();
            byte compression = raf.readByte();
            if (length <= 1 || length > raf.length()) return null;
            byte[] data = new byte[length - 1];
            raf.readFully(data);
            InputStream in = new ByteArrayInputStream(data);
            in = switch (compression) {
                case 1 -> new GZIPInputStream(in);
                case 2 -> new InflaterInputStream(in);
                case 3 -> in;
                default -> throw new IOException("Unsupported chunk compression " + compression);
            };
            return NbtIo.read(new DataInputStream(new BufferedInputStream(in)));
        } catch (IOException e) {
            Logger.getLogger("SolviRia").warning("Cannot read chunk " + cx + "," + cz + " from " + file + ": " + e.getMessage());
            return null;
        }
    }

    private static List<SlotItemNbt> slotted(RegistryAccess registries, ListTag list) {
        List<SlotItemNbt> items = new ArrayList<>();
        for (Tag t : list) add(items, ((CompoundTag) t).getInt("Slot"), NbtUtil.parseItem(registries, (CompoundTag) t));
        return items;
    }

    /** HandItems（主手、副手）在前，ArmorItems（靴子 … 头盔）在后 */
    private static List<SlotItemNbt> equipment(RegistryAccess registries, CompoundTag e) {
        List<SlotItemNbt> items = new ArrayList<>();
        int slot = 0;
        for (String key : new String[]{"HandItems", "ArmorItems"}) {
            for (Tag t : e.getList(key, 10)) add(items, slot++, NbtUtil.parseItem(registries, (CompoundTag) t));
        }
        return items;
    }

    private static void add(List<SlotItemNbt> items, int slot, ItemStack item) {
        if (item != null && !item.getType().isAir()) items.add(new SlotItemNbt(slot, item));
    }

    private static void add(List<ContainerFromNbt> result, String type, int x, int y, int z, List<SlotItemNbt> items) {
        if (!items.isEmpty()) result.add(new ContainerFromNbt(type, x, y, z, items));
    }

    private static String typeName(String id) {
        return id.substring(id.indexOf(':') + 1).toUpperCase(Locale.ROOT);
    }

    private static int floor(Tag t) {
        return (int) Math.floor(((NumericTag) t).getAsNumber().doubleValue());
    }
}
