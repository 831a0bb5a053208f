package net.minecraft.server;

import net.minecraft.core.RegistryAccess;

/** Stand-in for the game server behind the Bukkit API: holds the registries. */
public class MinecraftServer {
    private final RegistryAccess registryAccess = new RegistryAccess();

    public RegistryAccess registryAccess() { return registryAccess; }
}
