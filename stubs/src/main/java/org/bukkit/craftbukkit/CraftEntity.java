/*
 * Keeps entities as plain fields in their world's entity map, with subclasses for mobs, armour
 * stands, storage entities, item frames and block displays.
 */
package org.bukkit.craftbukkit;

import java.util.UUID;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;

/** Stand-in for CraftBukkit's entities: a base and the few kinds the console spawns. */
public class CraftEntity implements Entity {
    UUID id = UUID.randomUUID();
    EntityType type;
    Location location;
    String customName;
    boolean valid = true, glowing, persistent = true;

    public UUID getUniqueId() { return id; }

    public EntityType getType() { return type; }

    public Location getLocation() { return location; }

    public World getWorld() { return location.getWorld(); }

    public String getCustomName() { return customName; }

    public void setCustomName(String name) { customName = name; }

    public boolean isValid() { return valid; }

    public void remove() {
        valid = false;
        ((CraftWorld) getWorld()).entities.remove(id);
    }

    public void setGlowing(boolean glowing) { this.glowing = glowing; }

    public void setPersistent(boolean persistent) { this.persistent = persistent; }

    public boolean teleport(Location to) {
        ((CraftWorld) getWorld()).entities.remove(id);
        location = to;
        ((CraftWorld) to.getWorld()).entities.put(id, this);
        to.getChunk().load(true);
        return true;
    }

    /** The inventory of a storage entity or a mob that carries one, else null. */
    Inventory inventory() { return this instanceof InventoryHolder h ? h.getInventory() : null; }

    static class Living extends CraftEntity implements LivingEntity {
        final CraftEquipment equipment = new CraftEquipment();

        public EntityEquipment getEquipment() { return equipment; }

        /**
         * Health is fixed at 20 in this stub, unlike Bukkit, which reports the entity's current
         * health.
         */
        public double getHealth() { return 20.0; }
    }

    static class Stand extends Living implements ArmorStand {}

    static class InventoryMob extends Living implements InventoryHolder {
        final CraftInventory inventory;

        InventoryMob(int size) { inventory = new CraftInventory(this, size, "Entity"); }

        public Inventory getInventory() { return inventory; }
    }

    static class Storage extends CraftEntity implements InventoryHolder {
        final CraftInventory inventory;

        Storage(int size) { inventory = new CraftInventory(this, size, "Entity"); }

        public Inventory getInventory() { return inventory; }
    }

    static class Frame extends CraftEntity implements ItemFrame {
        ItemStack item;

        public ItemStack getItem() { return CraftInventory.orAir(item); }

        public void setItem(ItemStack item) { this.item = item == null || item.getType().isAir() ? null : item.clone(); }
    }

    static class Display extends CraftEntity implements BlockDisplay {
        BlockData block;
        Transformation transformation;
        Color glowColor;

        public BlockData getBlock() { return block; }

        public void setBlock(BlockData block) { this.block = block; }

        /**
         * This stub ignores view range, brightness and the two interpolation setters below,
         * whereas Bukkit's display entities apply them.
         */
        public void setViewRange(float range) {}

        public void setBrightness(Brightness brightness) {}

        public void setGlowColorOverride(Color color) { glowColor = color; }

        public void setTransformation(Transformation t) { transformation = t; }

        public void setInterpolationDelay(int ticks) {}

        public void setInterpolationDuration(int ticks) {}
    }
}
