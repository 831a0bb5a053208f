package org.bukkit.util;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Stand-in for Bukkit's Transformation of a display entity. */
public record Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {}
