package com.solviria.validator;

import java.util.List;

import org.bukkit.inventory.ItemStack;

/**
 * Each implementation checks one item and gives a display name. Override isEnabled to switch one
 * off.
 */
public interface ItemValidator {

    /**
     * Validate an ItemStack. Returns a list of violations.
     */
    List<Violation> validate(ItemStack item);

    /**
     * Get a human-readable name for this validator.
     */
    String getName();

    /**
     * Whether this validator is enabled; true by default.
     */
    default boolean isEnabled() { return true; }
}
