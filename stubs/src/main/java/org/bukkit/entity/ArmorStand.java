package org.bukkit.entity;

/** Stand-in for Bukkit's ArmorStand: a living entity that only wears equipment. */
public interface ArmorStand extends LivingEntity {
}
