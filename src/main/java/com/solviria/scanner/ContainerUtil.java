/*
 * Gathers the containers in one chunk that hold items, returning one ContainerInfo per container.
 * findContainers walks the chunk's tile entities when blocks is set, then every entity except
 * players, with each entity type checked against its own flag. Each slot list keeps only non-air
 * items with their slot index, and a container whose list ends up empty is dropped. Entity
 * containers carry the entity type name and custom name; block containers carry null for both.
 */
package com.solviria.scanner;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * 扫描已加载区块中的容器：方块容器、物品展示框、盔甲架、存储实体、生物装备。只返回有物品的容器。
 */
public final class ContainerUtil {

    /**
     * The private constructor allows only static use.
     */
    private ContainerUtil() {}

    /**
     * slot is the index in the source inventory or in the equipment order, so skipped empty slots
     * leave gaps in the numbering.
     */
    public record SlotItem(int slot, ItemStack item) {}

    /**
     * @param containerType 方块为材质名（如 CHEST），实体为 ITEM_FRAME / ARMOR_STAND / MINECART_CHEST /
     *                      MINECART_HOPPER / CHEST_BOAT / ENTITY_EQUIPMENT
     * @param entityType    实体类型名，方块容器为 null
     */
    public record ContainerInfo(String containerType, Location location, List<SlotItem> items,
                                String entityType, String customName) {}

    public static List<ContainerInfo> findContainers(Chunk chunk, boolean blocks, boolean itemFrames,
                                                     boolean armorStands, boolean storageEntities,
                                                     boolean entityEquipment) {
        List<ContainerInfo> result = new ArrayList<>();
        if (blocks) {
            for (BlockState state : chunk.getTileEntities()) {
                // Tile entities without an inventory are skipped.
                if (!(state instanceof InventoryHolder holder)) continue;
                // 大箱子只取本方块的一半
                Inventory inv = state instanceof Chest chest ? chest.getBlockInventory() : holder.getInventory();
                List<SlotItem> items = new ArrayList<>();
                for (int i = 0; i < inv.getSize(); i++) add(items, i, inv.getItem(i));
                // Block containers are named by their material, such as CHEST or BARREL.
                add(result, state.getType().name(), state.getLocation(), items, null, null);
            }
        }
        for (Entity e : chunk.getEntities()) {
            // Players are both InventoryHolder and LivingEntity, so without this check they would
            // be reported under the storage and equipment flags.
            if (e instanceof Player) continue;
            String entityType = e.getType().name();
            if (e instanceof ItemFrame frame) {
                // When itemFrames is off, frames are skipped entirely rather than falling through
                // to the generic branch. Glow item frames are subtypes of ItemFrame and land here
                // too, keeping GLOW_ITEM_FRAME in entityType.
                if (!itemFrames) continue;
                List<SlotItem> items = new ArrayList<>();
                add(items, 0, frame.getItem());
                add(result, "ITEM_FRAME", e.getLocation(), items, entityType, e.getCustomName());
            } else if (e instanceof ArmorStand stand) {
                // Armor stands are living entities, and handling them in this branch keeps them
                // from also being reported as ENTITY_EQUIPMENT.
                if (armorStands) add(result, "ARMOR_STAND", e.getLocation(), equipment(stand), entityType, e.getCustomName());
            } else {
                // The two checks are independent. An entity that is both an InventoryHolder and a
                // LivingEntity, such as a horse, can yield two records at the same location.
                if (e instanceof InventoryHolder holder && storageEntities) {
                    Inventory inv = holder.getInventory();
                    List<SlotItem> items = new ArrayList<>();
                    for (int i = 0; i < inv.getSize(); i++) add(items, i, inv.getItem(i));
                    add(result, storageType(entityType), e.getLocation(), items, entityType, e.getCustomName());
                }
                if (e instanceof LivingEntity living && entityEquipment) {
                    add(result, "ENTITY_EQUIPMENT", e.getLocation(), equipment(living), entityType, e.getCustomName());
                }
            }
        }
        return result;
    }

    /** 实体类型 → 容器类型名（与 containerIconItem 的名称一致） */
    static String storageType(String entityType) {
        return switch (entityType) {
            // Both spellings of the minecart types map to one name, so the result does not depend
            // on which enum names the server uses.
            case "CHEST_MINECART", "MINECART_CHEST" -> "MINECART_CHEST";
            case "HOPPER_MINECART", "MINECART_HOPPER" -> "MINECART_HOPPER";
            // Any type ending in CHEST_BOAT, for example OAK_CHEST_BOAT, becomes CHEST_BOAT, and
            // every other type passes through unchanged.
            default -> entityType.endsWith("CHEST_BOAT") ? "CHEST_BOAT" : entityType;
        };
    }

    /** 头盔、胸甲、护腿、靴子、主手、副手 */
    private static List<SlotItem> equipment(LivingEntity living) {
        List<SlotItem> items = new ArrayList<>();
        EntityEquipment eq = living.getEquipment();
        if (eq == null) return items;
        // The array order fixes the slot numbers from helmet 0 to off hand 5.
        ItemStack[] slots = {eq.getHelmet(), eq.getChestplate(), eq.getLeggings(), eq.getBoots(),
                eq.getItemInMainHand(), eq.getItemInOffHand()};
        for (int i = 0; i < slots.length; i++) add(items, i, slots[i]);
        return items;
    }

    private static void add(List<SlotItem> items, int slot, ItemStack item) {
        // Both null and air count as empty.
        if (item != null && !item.getType().isAir()) items.add(new SlotItem(slot, item));
    }

    private static void add(List<ContainerInfo> result, String type, Location loc, List<SlotItem> items,
                            String entityType, String customName) {
        // Containers without items never appear in the result.
        if (!items.isEmpty()) result.add(new ContainerInfo(type, loc, items, entityType, customName));
    }
}
