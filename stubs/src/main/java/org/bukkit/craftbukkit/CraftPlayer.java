/*
 * Keeps a player's inventories, open window and hidden entities in memory, and routes chat and
 * permission checks through the server.
 */
package org.bukkit.craftbukkit;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

/** Stand-in for CraftBukkit's player: inventories, an open window, what it sees, and its chat. */
public class CraftPlayer extends CraftEntity implements Player {
    final CraftServer server;
    final String name;
    final boolean op;
    final CraftPlayerInventory inventory = new CraftPlayerInventory(this);
    final CraftInventory enderChest = new CraftInventory(this, 27, "Ender Chest");
    final Set<UUID> hidden = new HashSet<>();
    InventoryView view;

    CraftPlayer(CraftServer server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
        this.id = CraftServer.offlineUuid(name);
        this.type = EntityType.PLAYER;
    }

    public String getName() { return name; }

    public void sendMessage(String message) { server.print(name, message); }

    public boolean hasPermission(String permission) { return server.permitted(permission, op); }

    /**
     * This stub always returns true, even on a first join, whereas Bukkit returns false for a
     * player who has never joined before.
     */
    public boolean hasPlayedBefore() { return true; }

    public boolean isOnline() { return server.getPlayer(id) == this; }

    public Player getPlayer() { return isOnline() ? this : null; }

    public EntityEquipment getEquipment() { return inventory; }

    public double getHealth() { return 20.0; }

    public PlayerInventory getInventory() { return inventory; }

    public Inventory getEnderChest() { return enderChest; }

    /** Opening a window over another closes the first, with its close event. */
    public InventoryView openInventory(Inventory inv) {
        closeInventory();
        String title = inv instanceof CraftInventory ci ? ci.title : "";
        view = new InventoryView(inv, inventory, this, title);
        return view;
    }

    /** Without a window, the player's own crafting view. */
    public InventoryView getOpenInventory() {
        return view != null ? view : new InventoryView(new CraftInventory(this, 5, "Crafting"), inventory, this, "Crafting");
    }

    /** Fires the close event; an item left on the cursor goes back into the inventory. */
    public void closeInventory() {
        InventoryView old = view;
        if (old == null) return;
        view = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(old));
        ItemStack cursor = old.getCursor();
        // When the first 36 slots have no empty slot, this stub only prints a note and the cursor
        // item is gone, whereas Bukkit drops it into the world.
        if (cursor != null && !inventory.addItem(cursor, 0, 36)) server.print(name, "(the cursor item was dropped)");
        old.setCursor(null);
    }

    public void hideEntity(Plugin plugin, Entity entity) { hidden.add(entity.getUniqueId()); }

    public void showEntity(Plugin plugin, Entity entity) { hidden.remove(entity.getUniqueId()); }

    public boolean canSee(Entity entity) { return !hidden.contains(entity.getUniqueId()); }

    /** Fires PlayerTeleportEvent, and PlayerChangedWorldEvent after a change of world. */
    public boolean teleport(Location to) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, location, to);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        var from = location.getWorld();
        super.teleport(to);
        if (from != to.getWorld()) server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this));
        return true;
    }
}
