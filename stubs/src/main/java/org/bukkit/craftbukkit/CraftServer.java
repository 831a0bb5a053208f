/*
 * Holds worlds, online players, commands and permission defaults in maps, loads plugins from their
 * plugin.yml, dispatches commands, and resolves names and selectors to players and entities.
 */
package org.bukkit.craftbukkit;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.minecraft.server.MinecraftServer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for CraftBukkit's server: worlds, players, plugins loaded through plugin.yml, commands,
 * events and ticks. Every chat message a player or the console receives is printed with its name.
 */
public class CraftServer implements Server {
    final File root;
    final PrintStream out;
    private final MinecraftServer console = new MinecraftServer();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, CraftWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, CraftPlayer> players = new LinkedHashMap<>();
    /** Lower-case name of every player who has played here, from world/playerdata. */
    final Map<String, String> knownNames = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    public final CommandSender consoleSender = new CommandSender() {
        public void sendMessage(String message) { print("console", message); }

        public boolean hasPermission(String permission) { return true; }

        public String getName() { return "CONSOLE"; }
    };

    public CraftServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(this);
        WorldStore.indexPlayers(createWorld("world"), knownNames);
    }

    public MinecraftServer getServer() { return console; }

    public CraftWorld createWorld(String name) {
        return worlds.computeIfAbsent(name, n -> new CraftWorld(this, n, new File(root, n)));
    }

    void print(String who, String message) {
        out.println("[" + who + "] " + message.replaceAll("§.", ""));
    }

    boolean permitted(String permission, boolean op) {
        return switch (permissionDefaults.getOrDefault(permission, "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // ─── Plugins ───

    /** Reads plugin.yml from the loader, makes the main class, registers commands and permissions, enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        Map<String, Object> desc;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("No plugin.yml");
            desc = new Yaml().load(in);
        }
        String name = (String) desc.get("name");
        var cmds = (Map<String, Map<String, Object>>) desc.getOrDefault("commands", Map.of());
        // Only each command's usage is read here, and its aliases and permission are neither
        // registered nor checked, unlike Bukkit, which registers aliases and tests the command
        // permission before running the executor.
        cmds.forEach((cmd, info) -> commands.put(cmd, new PluginCommand(cmd, String.valueOf(
                info == null ? "/" + cmd : info.getOrDefault("usage", "/" + cmd)))));
        var perms = (Map<String, Map<String, Object>>) desc.getOrDefault("permissions", Map.of());
        perms.forEach((perm, info) -> permissionDefaults.put(perm, String.valueOf(info == null ? "op" : info.getOrDefault("default", "op"))));
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) desc.get("main"), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(root, "plugins/" + name));
        plugins.add(plugin);
        plugin.getLogger().info("Enabling " + name + " v" + desc.get("version"));
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + name, e);
            pluginManager.disablePlugin(plugin);
        }
        return plugin;
    }

    /** Saves online players and changed chunks, then disables every plugin. */
    public void shutdown() {
        for (CraftPlayer p : new ArrayList<>(players.values())) p.closeInventory();
        for (JavaPlugin p : plugins) {
            if (!p.isEnabled()) continue;
            p.getLogger().info("Disabling " + p.getName());
            pluginManager.disablePlugin(p);
        }
        for (CraftPlayer p : players.values()) WorldStore.savePlayer(p);
        for (CraftWorld w : worlds.values()) for (CraftChunk c : w.chunks.values()) if (c.dirty) WorldStore.saveChunk(c);
    }

    public void tick() { scheduler.tick(); }

    /** Runs "name args..." as the sender; an unknown command or a false result is answered like a server does. */
    public void dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        PluginCommand cmd = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (cmd == null || cmd.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        String[] args = line.trim().contains(" ") ? List.of(words).subList(1, words.length).toArray(new String[0]) : new String[0];
        try {
            if (!cmd.getExecutor().onCommand(sender, cmd, words[0], args)) {
                sender.sendMessage(cmd.getUsage().replace("<command>", words[0]));
            }
        } catch (RuntimeException e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Exception in /" + line, e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    // ─── Players ───

    /** A player joins at the world's spawn, or where the saved player data puts them. */
    public CraftPlayer join(String name, boolean op) {
        CraftPlayer p = new CraftPlayer(this, name, op);
        if (players.containsKey(p.id)) throw new IllegalArgumentException(name + " is already online");
        p.location = new Location(createWorld("world"), 0.5, 64, 0.5);
        WorldStore.loadPlayer(p);
        ((CraftWorld) p.getWorld()).entities.put(p.id, p);
        p.location.getChunk().load(true);
        players.put(p.id, p);
        knownNames.put(name.toLowerCase(Locale.ROOT), name);
        pluginManager.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    /** Closes the window, fires the quit event and saves the player to world/playerdata/<uuid>.dat. */
    public void quit(CraftPlayer p) {
        p.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(p));
        WorldStore.savePlayer(p);
        players.remove(p.id);
        ((CraftWorld) p.getWorld()).entities.remove(p.id);
    }

    public BukkitScheduler getScheduler() { return scheduler; }

    public PluginManager getPluginManager() { return pluginManager; }

    public PluginCommand getPluginCommand(String name) { return commands.get(name); }

    public Collection<CraftPlayer> getOnlinePlayers() { return List.copyOf(players.values()); }

    public CraftPlayer getPlayer(UUID id) { return players.get(id); }

    public CraftPlayer getPlayerExact(String name) {
        return players.values().stream().filter(p -> p.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** An online player, one who has played here, or a new name that has not played before. */
    public OfflinePlayer getOfflinePlayer(String name) {
        CraftPlayer online = getPlayerExact(name);
        if (online != null) return online;
        String known = knownNames.get(name.toLowerCase(Locale.ROOT));
        String n = known != null ? known : name;
        // This stub always derives the offline-mode UUID from the name and makes no profile
        // lookup, as a server in online mode would.
        UUID id = offlineUuid(n);
        return new OfflinePlayer() {
            public String getName() { return n; }

            public UUID getUniqueId() { return id; }

            public boolean hasPlayedBefore() { return known != null; }

            public boolean isOnline() { return players.containsKey(id); }

            public Player getPlayer() { return players.get(id); }
        };
    }

    public List<org.bukkit.World> getWorlds() { return List.copyOf(worlds.values()); }

    public CraftWorld getWorld(String name) { return worlds.get(name); }

    public CraftEntity getEntity(UUID id) {
        for (CraftWorld w : worlds.values()) if (w.entities.containsKey(id)) return w.entities.get(id);
        return null;
    }

    public List<Entity> selectEntities(CommandSender sender, String selector) {
        String s = selector.trim();
        Location at = sender instanceof Entity e ? e.getLocation() : new Location(createWorld("world"), 0, 64, 0);
        if (!s.startsWith("@")) {
            try {
                CraftEntity e = getEntity(UUID.fromString(s));
                return e != null ? List.of(e) : List.of();
            } catch (IllegalArgumentException notUuid) {
                if (!s.matches("\\w{1,16}")) throw new IllegalArgumentException("Invalid name or UUID: " + s);
                CraftPlayer p = getPlayerExact(s);
                return p != null ? List.of(p) : List.of();
            }
        }
        // Only @s, @e, @a and @p, with the type and limit options, are understood here, whereas
        // Bukkit's selectEntities takes every vanilla selector, @r included, and its other
        // options.
        if (!s.matches("@[seap](\\[[^\\]]*\\])?")) throw new IllegalArgumentException("Unknown selector: " + s);
        char kind = s.charAt(1);
        List<Entity> found = new ArrayList<>();
        if (kind == 's') {
            if (sender instanceof Entity e) found.add(e);
        } else if (kind == 'e') {
            for (CraftWorld w : worlds.values()) found.addAll(w.entities.values());
        } else {
            found.addAll(players.values());
        }
        found.sort(Comparator.comparingDouble((Entity e) -> e.getWorld() == at.getWorld() ? e.getLocation().distanceSquared(at) : Double.MAX_VALUE));
        int limit = kind == 'p' ? 1 : Integer.MAX_VALUE;
        String args = s.length() > 2 ? s.substring(3, s.length() - 1) : "";
        for (String arg : args.split(",")) {
            if (arg.isBlank()) continue;
            String[] kv = arg.split("=", 2);
            String key = kv[0].trim(), value = kv.length > 1 ? kv[1].trim() : "";
            if (key.equals("type")) {
                boolean not = value.startsWith("!");
                EntityType type = EntityType.valueOf(value.replace("!", "").replace("minecraft:", "").toUpperCase(Locale.ROOT));
                found.removeIf(e -> (e.getType() == type) == not);
            } else if (key.equals("limit")) {
                limit = Integer.parseInt(value);
            } else {
                throw new IllegalArgumentException("Unknown option '" + key + "'");
            }
        }
        return found.subList(0, Math.min(limit, found.size()));
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        return new CraftInventory(holder, size, title);
    }

    public BlockData createBlockData(Material material) { return new CraftBlockData(material); }

    public PlayerProfile createProfile(UUID id, String name) { return new PlayerProfile(id, name); }
}
