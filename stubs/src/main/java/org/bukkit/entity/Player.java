/*
 * Declares only three of Bukkit's Player methods beyond those it inherits.
 */
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/** Stand-in for Bukkit's Player. */
public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    void hideEntity(Plugin plugin, Entity entity);

    void showEntity(Plugin plugin, Entity entity);

    boolean canSee(Entity entity);
}
