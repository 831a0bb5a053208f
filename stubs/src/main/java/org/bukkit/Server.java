package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Stand-in for Bukkit's Server: the members the plugin calls. */
public interface Server {
    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    PluginCommand getPluginCommand(String name);

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    Player getPlayerExact(String name);

    OfflinePlayer getOfflinePlayer(String name);

    List<World> getWorlds();

    World getWorld(String name);

    Entity getEntity(UUID id);

    /** Entities matched by a selector (@e[type=..], @s, @p, @a), a player name or a UUID; a bad selector throws. */
    List<Entity> selectEntities(CommandSender sender, String selector);

    Inventory createInventory(InventoryHolder holder, int size, String title);

    BlockData createBlockData(Material material);

    PlayerProfile createProfile(UUID id, String name);
}
