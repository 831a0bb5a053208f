package org.bukkit.event.inventory;

/** Stand-in for Bukkit's ClickType. */
public enum ClickType {
    LEFT, SHIFT_LEFT, NUMBER_KEY, DROP, CONTROL_DROP, SWAP_OFFHAND
}
