package org.bukkit;

/** Stand-in for Bukkit's Color: an RGB value. */
public final class Color {
    public static final Color RED = new Color(0xFF0000);
    public static final Color YELLOW = new Color(0xFFFF00);

    private final int rgb;

    private Color(int rgb) { this.rgb = rgb; }
}
