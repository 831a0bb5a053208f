/*
 * Routes the server subcommands info, list and sync for senders holding the solviria.server
 * permission, and sends help when no subcommand or an unknown one is given. Info reports the
 * configured server name and database type, and adds the poll interval only on MySQL. List prints
 * the distinct server names from the database manager and marks the one equal to this server's
 * configured name. Sync reloads the plugin's caches only on MySQL, and every path returns true.
 */
package com.solviria.command;

import com.solviria.SolviRia;
import com.solviria.config.Messages;

import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * Handles server subcommands.
 */
public class ServerCommandHandler {

    private final SolviRia plugin;

    public ServerCommandHandler(SolviRia plugin) {
        this.plugin = plugin;
    }

    public boolean handle(CommandSender sender, String[] args) {
        Messages msg = plugin.getMessages();

        // The permission check comes first, so a denied sender gets no help text even when no
        // arguments are given.
        if (!hasAccess(sender, "solviria.server")) {
            sender.sendMessage(msg.get("general.no_permission"));
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Lowercasing lets "INFO" or "Info" match. Unknown words fall back to help and still
        // return true.
        return switch (args[0].toLowerCase()) {
            case "info" -> handleInfo(sender);
            case "list" -> handleList(sender);
            case "sync" -> handleSync(sender);
            default -> {
                sendHelp(sender);
                yield true;
            }
        };
    }

    private boolean handleInfo(CommandSender sender) {
        Messages msg = plugin.getMessages();
        boolean isMySQL = plugin.getDatabaseManager().isMySQL();
        String serverName = plugin.getConfigManager().getServerName();
        String dbType = isMySQL ? "MySQL/MariaDB" : "SQLite";

        sender.sendMessage(msg.get("server.info_header"));
        sender.sendMessage(msg.get("server.info_name", "{name}", serverName));
        sender.sendMessage(msg.get("server.info_db", "{type}", dbType));
        if (isMySQL) {
            sender.sendMessage(msg.get("server.info_cross_enabled"));
            // Falls back to 30 seconds when the key is absent from the config.
            int pollInterval = plugin.getConfigManager().getConfig().getInt("cross_server_sync.poll_interval_seconds", 30);
            sender.sendMessage(msg.get("server.info_sync_interval", "{seconds}", String.valueOf(pollInterval)));
        }
        return true;
    }

    private boolean handleList(CommandSender sender) {
        Messages msg = plugin.getMessages();
        List<String> servers = plugin.getDatabaseManager().getDistinctServers();

        // With no servers, only the empty message is sent, not a header reading a count of 0.
        if (servers.isEmpty()) {
            sender.sendMessage(msg.get("server.list_empty"));
            return true;
        }

        sender.sendMessage(msg.get("server.list_header", "{count}", String.valueOf(servers.size())));
        for (String server : servers) {
            // Names are compared exactly and case-sensitively, so "Lobby" does not mark "lobby" as
            // current.
            boolean isCurrent = server.equals(plugin.getConfigManager().getServerName());
            String marker = isCurrent ? msg.get("server.list_current_marker") : "";
            sender.sendMessage(msg.get("server.list_entry", "{name}", server, "{marker}", marker));
        }
        return true;
    }

    private boolean handleSync(CommandSender sender) {
        Messages msg = plugin.getMessages();

        // On SQLite, sync is refused and no cache reload happens.
        if (!plugin.getDatabaseManager().isMySQL()) {
            sender.sendMessage(msg.get("server.sync_sqlite_only"));
            return true;
        }

        plugin.reloadCaches();
        sender.sendMessage(msg.get("server.sync_done"));
        return true;
    }

    private void sendHelp(CommandSender sender) {
        Messages msg = plugin.getMessages();
        sender.sendMessage(msg.get("server.help_header"));
        sender.sendMessage(msg.get("server.help_info"));
        sender.sendMessage(msg.get("server.help_list"));
        sender.sendMessage(msg.get("server.help_sync"));
    }

    private boolean hasAccess(CommandSender sender, String permission) {
        return sender.hasPermission(permission);
    }
}
