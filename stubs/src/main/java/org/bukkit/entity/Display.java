/*
 * Brightness here is a record that takes any light level, while Bukkit's Brightness class rejects
 * values outside 0 to 15.
 */
package org.bukkit.entity;

import org.bukkit.Color;
import org.bukkit.util.Transformation;

/** Stand-in for Bukkit's Display entity. */
public interface Display extends Entity {
    void setViewRange(float range);

    void setBrightness(Brightness brightness);

    void setGlowColorOverride(Color color);

    void setTransformation(Transformation transformation);

    void setInterpolationDelay(int ticks);

    void setInterpolationDuration(int ticks);

    /** Block and sky light, 0 to 15. */
    record Brightness(int blockLight, int skyLight) {}
}
