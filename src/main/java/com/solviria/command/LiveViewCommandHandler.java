/*
 * Handles the live view subcommand for players who have the solviria.liveview permission. An "off"
 * argument stops the view. Otherwise the first argument, or the configured default when there is
 * none, becomes the chunk range. The range is rejected above the configured maximum and raised to
 * 1 below it before the live view starts.
 */
package com.solviria.command;

import com.solviria.SolviRia;
import com.solviria.show.LiveViewManager;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class LiveViewCommandHandler implements SubCommandHandler {

    private final SolviRia plugin;

    public LiveViewCommandHandler(SolviRia plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean handle(CommandSender sender, String[] args) {
        if (!sender.hasPermission("solviria.liveview")) {
            sender.sendMessage(plugin.getMessages().get("liveview.no_permission"));
            return true;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessages().get("liveview.player_only"));
            return true;
        }

        LiveViewManager liveViewManager = plugin.getLiveViewManager();

        // "off" stops the live view
        if (args.length >= 1 && "off".equalsIgnoreCase(args[0])) {
            liveViewManager.stopLiveView(player);
            return true;
        }

        // Determine view range/radius
        int range;
        // Any first argument other than "off" must parse as an integer, so words or decimals only
        // produce the usage message.
        if (args.length >= 1) {
            try {
                range = Integer.parseInt(args[0]);
            } catch (NumberFormatException e) {
                player.sendMessage(plugin.getMessages().get("liveview.usage"));
                return true;
            }
        } else {
            range = plugin.getConfigManager().getConfig().getInt("live_view.default_range_chunks", 3);
        }

        // The maximum also applies to the configured default, so a default of 3 passes with max 8,
        // while an argument of "9" is refused without starting anything.
        int maxRange = plugin.getConfigManager().getConfig().getInt("live_view.max_range_chunks", 8);
        if (range > maxRange) {
            player.sendMessage(plugin.getMessages().get("liveview.range_too_large",
                    "{max}", String.valueOf(maxRange)));
            return true;
        }

        // Clamping happens after the maximum check, so "0" or "-5" both start a view with range 1
        // rather than being rejected.
        if (range < 1) {
            range = 1;
        }

        liveViewManager.startLiveView(player, range);
        return true;
    }
}
