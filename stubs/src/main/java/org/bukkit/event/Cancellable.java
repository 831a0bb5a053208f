package org.bukkit.event;

/** Stand-in for Bukkit's Cancellable: a cancelled event's action is not carried out. */
public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
