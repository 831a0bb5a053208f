package org.bukkit.event;

/** Stand-in for Bukkit's Event: handlers registered for exactly its class receive it. */
public abstract class Event {
}
