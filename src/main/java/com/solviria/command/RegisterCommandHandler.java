/*
 * Administers the "register item" command tree: each level strips its keyword with shift and
 * dispatches on the next word to the for, list, remove or clear branches. Registering hashes the
 * item in the sender's main hand, stores a JSON snapshot with the target's UUID, name and the
 * sender's name through the registered item manager, and reports the new id once that call
 * completes. Removal and clearing also reply from completion callbacks, while listing reads
 * entries directly and pages them ten at a time. Every method that handles a command returns true,
 * so the command framework never shows its own usage text.
 */
package com.solviria.command;

import com.solviria.SolviRia;
import com.solviria.database.DatabaseManager;
import com.solviria.scanner.NbtUtil;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Handles {@code register item for <player>} for registered items.
 * Hold an item, run the command, and it is registered to the specified player.
 */
public class RegisterCommandHandler implements SubCommandHandler {

    private final SolviRia plugin;

    public RegisterCommandHandler(SolviRia plugin) {
        this.plugin = plugin;
    }

    /**
     * Permission is checked before the argument count, so senders without solviria.admin never see
     * the usage text.
     */
    @Override
    public boolean handle(CommandSender sender, String[] args) {
        if (!hasAccess(sender)) {
            sender.sendMessage(plugin.getMessages().get("general.no_permission"));
            return true;
        }

        if (args.length < 1) {
            sendUsage(sender);
            return true;
        }

        // Only "item" is a valid first word. Anything else gets the same usage message as an empty
        // command.
        switch (args[0].toLowerCase()) {
            case "item" -> handleItem(sender, shift(args));
            default -> sender.sendMessage(plugin.getMessages().get("register.usage"));
        }
        return true;
    }

    /**
     * Receives the arguments after "item", so args[0] here is the action word such as "for" or
     * "list".
     */
    private boolean handleItem(CommandSender sender, String[] args) {
        if (args.length < 1) {
            sender.sendMessage(plugin.getMessages().get("register.item_usage"));
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "for" -> handleRegister(sender, shift(args));
            case "list" -> handleList(sender, shift(args));
            case "remove" -> handleRemove(sender, shift(args));
            case "clear" -> handleClear(sender);
            default -> sender.sendMessage(plugin.getMessages().get("register.item_usage"));
        }
        return true;
    }

    /**
     * The held item is captured when the command runs, so changing hands afterwards does not
     * affect what gets stored.
     */
    private boolean handleRegister(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getMessages().get("general.player_only"));
            return true;
        }
        if (args.length < 1) {
            sender.sendMessage(plugin.getMessages().get("register.for_usage"));
            return true;
        }

        ItemStack held = player.getInventory().getItemInMainHand();
        if (held.getType().isAir()) {
            sender.sendMessage(plugin.getMessages().get("register.hold_item"));
            return true;
        }

        String playerName = args[0];
        OfflinePlayer target = resolvePlayer(playerName);
        if (target == null) {
            sender.sendMessage(plugin.getMessages().get("register.player_not_found",
                    "{player}", playerName));
            return true;
        }

        // The typed name is used when the resolved profile carries no name, which keeps the stored
        // and displayed name non-null.
        String targetName = target.getName() != null ? target.getName() : playerName;
        // A null hash aborts before any snapshot is built or anything is stored.
        String itemHash = plugin.getItemHashService().resolve(held);
        if (itemHash == null) {
            sender.sendMessage(plugin.getMessages().get("register.hash_failed"));
            return true;
        }
        String snapshot = NbtUtil.itemStackToJson(held);
        plugin.getRegisteredItemManager().registerItem(itemHash, snapshot,
                target.getUniqueId(), targetName, player.getName())
                .thenAccept(id -> {
                    // A negative id from the manager signals that registration failed. Any id of
                    // zero or above is reported with the target, the material and the first eight
                    // characters of the hash.
                    if (id >= 0) {
                        player.sendMessage(plugin.getMessages().get("register.registered",
                                "{id}", String.valueOf(id),
                                "{player}", targetName,
                                "{type}", held.getType().name(),
                                "{hash}", itemHash.substring(0, 8)));
                    } else {
                        player.sendMessage(plugin.getMessages().get("register.failed"));
                    }
                });
        return true;
    }

    private boolean handleList(CommandSender sender, String[] args) {
        List<DatabaseManager.RegisteredItemEntry> entries = plugin.getRegisteredItemManager().listEntries();

        if (entries.isEmpty()) {
            sender.sendMessage(plugin.getMessages().get("register.list_empty"));
            return true;
        }

        // A non-numeric page argument is silently ignored and the list shows page 1. Zero or a
        // negative number is raised to 1.
        int page = 1;
        int perPage = 10;
        if (args.length >= 1) {
            try { page = Math.max(1, Integer.parseInt(args[0])); } catch (NumberFormatException ignored) {}
        }

        // This is a ceiling division. For example, 23 entries give (23 + 9) / 10 = 3 pages, so a
        // request for page 5 becomes page 3 with start 20 and end 23.
        int totalPages = Math.max(1, (entries.size() + perPage - 1) / perPage);
        if (page > totalPages) page = totalPages;

        int start = (page - 1) * perPage;
        int end = Math.min(start + perPage, entries.size());

        sender.sendMessage(plugin.getMessages().get("register.list_header",
                "{page}", String.valueOf(page),
                "{total}", String.valueOf(totalPages),
                "{count}", String.valueOf(entries.size())));

        for (int i = start; i < end; i++) {
            DatabaseManager.RegisteredItemEntry e = entries.get(i);
            sender.sendMessage(plugin.getMessages().get("register.list_entry",
                    "{id}", String.valueOf(e.id()),
                    "{player}", e.playerName(),
                    "{hash}", e.itemHash().substring(0, 8),
                    "{by}", e.registeredBy()));
        }

        // The footer pointing to the next page appears only when a later page exists.
        if (page < totalPages) {
            sender.sendMessage(plugin.getMessages().get("register.list_footer",
                    "{next}", String.valueOf(page + 1)));
        }

        return true;
    }

    private boolean handleRemove(CommandSender sender, String[] args) {
        if (args.length < 1) {
            sender.sendMessage(plugin.getMessages().get("register.remove_usage"));
            return true;
        }
        // A non-integer id is reported as invalid. A valid id is confirmed only from the callback
        // after removeEntry completes.
        try {
            int id = Integer.parseInt(args[0]);
            plugin.getRegisteredItemManager().removeEntry(id)
                    .thenRun(() -> sender.sendMessage(plugin.getMessages().get("register.removed",
                            "{id}", String.valueOf(id))));
        } catch (NumberFormatException e) {
            sender.sendMessage(plugin.getMessages().get("general.invalid_id", "{id}", args[0]));
        }
        return true;
    }

    /**
     * Any words after "clear" are ignored, and every entry is removed without a confirmation step.
     */
    private boolean handleClear(CommandSender sender) {
        plugin.getRegisteredItemManager().clearAll()
                .thenRun(() -> sender.sendMessage(plugin.getMessages().get("register.cleared")));
        return true;
    }

    private boolean hasAccess(CommandSender sender) {
        return sender.hasPermission("solviria.admin");
    }

    /**
     * Tries an exact online match first, then a case-insensitive online match, then an offline
     * profile. The offline profile is accepted only if it has a name and has played before;
     * otherwise the method returns null.
     */
    private OfflinePlayer resolvePlayer(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online;
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        OfflinePlayer offline = Bukkit.getOfflinePlayer(name);
        if (offline.getName() != null && offline.hasPlayedBefore()) return offline;
        return null;
    }

    private void sendUsage(CommandSender sender) {
        sender.sendMessage(plugin.getMessages().get("register.usage"));
    }

    /**
     * Drops the first element. For example, ["for", "Steve"] becomes ["Steve"], and an input of
     * length 0 or 1 yields an empty array.
     */
    private static String[] shift(String[] args) {
        if (args.length <= 1) return new String[0];
        String[] s = new String[args.length - 1];
        System.arraycopy(args, 1, s, 0, s.length);
        return s;
    }
}
