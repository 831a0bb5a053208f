package com.solviria.show;

import com.solviria.SolviRia;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * 将 LiveViewManager 接到服务器事件：换区块/世界时重建，加入时隐藏他人的标记，退出时清除
 */
public class LiveViewListener implements Listener {

    private final SolviRia plugin;

    public LiveViewListener(SolviRia plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        onChunkChange(event.getPlayer(), event.getFrom(), event.getTo());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        onChunkChange(event.getPlayer(), event.getFrom(), event.getTo());
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        plugin.getLiveViewManager().refreshLiveView(event.getPlayer());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        plugin.getLiveViewManager().hideAllLiveViewEntitiesFrom(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.getLiveViewManager().cancelAllForPlayer(event.getPlayer().getUniqueId());
    }

    private void onChunkChange(Player player, Location from, Location to) {
        if (to == null || (from.getWorld() == to.getWorld()
                && from.getBlockX() >> 4 == to.getBlockX() >> 4 && from.getBlockZ() >> 4 == to.getBlockZ() >> 4)) {
            return;
        }
        // The player stands at the new location only after the event, so the rebuild runs a tick later.
        plugin.getServer().getScheduler().runTask(plugin, () -> plugin.getLiveViewManager().refreshLiveView(player));
    }
}
