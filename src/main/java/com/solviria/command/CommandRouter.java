/*
 * Routes /solviria subcommands. onCommand lowercases the first argument and looks it up in a map
 * that the constructor fills once. It then passes the remaining arguments to the handler it finds.
 * A missing or unknown subcommand gets the general.usage message.
 */
package com.solviria.command;

import com.solviria.SolviRia;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * /solviria 的执行器：按第一个词分发到子命令，去掉该词后交给处理器
 */
public class CommandRouter implements CommandExecutor {

    private final SolviRia plugin;
    private final Map<String, SubCommandHandler> handlers = new HashMap<>();
    private final InventoryCommandHandler inventoryHandler;
    private final EditInventoryCommandHandler editInventoryHandler;

    public CommandRouter(SolviRia plugin) {
        this.plugin = plugin;
        this.inventoryHandler = new InventoryCommandHandler(plugin);
        this.editInventoryHandler = new EditInventoryCommandHandler(plugin);
        handlers.put("hash", new HashCommandHandler(plugin));
        handlers.put("register", new RegisterCommandHandler(plugin));
        // Registered as a method reference, so ServerCommandHandler only needs a handle method
        // whose signature matches SubCommandHandler.
        handlers.put("server", new ServerCommandHandler(plugin)::handle);
        handlers.put("liveview", new LiveViewCommandHandler(plugin));
        handlers.put("inventory", inventoryHandler);
        handlers.put("editinv", editInventoryHandler);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Locale.ROOT keeps the lookup independent of the server's locale, so "INVENTORY" always
        // becomes "inventory", including under a Turkish locale where 'I' would lowercase
        // differently.
        SubCommandHandler handler = args.length > 0 ? handlers.get(args[0].toLowerCase(Locale.ROOT)) : null;
        if (handler == null) {
            sender.sendMessage(plugin.getMessages().get("general.usage"));
            return true;
        }
        // For "/solviria register add 3" the handler receives ["add", "3"], and a lone subcommand
        // gets an empty array. The handler's boolean is returned to Bukkit, which prints the
        // plugin.yml usage when it is false.
        return handler.handle(sender, Arrays.copyOfRange(args, 1, args.length));
    }

    public InventoryCommandHandler getInventoryHandler() {
        return inventoryHandler;
    }

    public EditInventoryCommandHandler getEditInventoryHandler() {
        return editInventoryHandler;
    }
}
