package org.bukkit.entity;

import org.bukkit.inventory.EntityEquipment;

/** Stand-in for Bukkit's LivingEntity: health and equipment. */
public interface LivingEntity extends Entity {
    EntityEquipment getEquipment();

    double getHealth();
}
