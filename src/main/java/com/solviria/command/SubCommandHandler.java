/*
 * Contract for handlers that take a command sender and its argument array.
 */
package com.solviria.command;

import org.bukkit.command.CommandSender;

public interface SubCommandHandler {
    boolean handle(CommandSender sender, String[] args);
}
