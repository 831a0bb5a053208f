/*
 * Declares only a small part of Bukkit's Entity methods.
 */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

/** Stand-in for Bukkit's Entity. */
public interface Entity {
    UUID getUniqueId();

    EntityType getType();

    Location getLocation();

    World getWorld();

    String getCustomName();

    void setCustomName(String name);

    boolean isValid();

    void remove();

    void setGlowing(boolean glowing);

    void setPersistent(boolean persistent);

    boolean teleport(Location location);
}
