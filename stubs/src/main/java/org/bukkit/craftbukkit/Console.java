package org.bukkit.craftbukkit;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Stand-in for the server console and the players' clients: one line is one action (see the README for the verbs).
 */
public class Console {
    private final CraftServer server;
    private final PrintStream out;
    private CraftPlayer current;

    public Console(CraftServer server, PrintStream out) {
        this.server = server;
        this.out = out;
    }

    /** Runs one line; returns how many ticks to wait before the next. */
    public int execute(String line) {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) return 0;
        out.println("> " + line);
        String[] w = line.split("\\s+");
        try {
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "console" -> server.dispatchCommand(server.consoleSender, line.substring(8).strip());
                case "join" -> current = server.join(w[1], w.length > 2 && w[2].equalsIgnoreCase("op"));
                case "quit" -> server.quit(player(w[1]));
                case "as" -> current = player(w[1]);
                case "give" -> {
                    ItemStack item = new ItemStack(material(w[1]), w.length > 2 ? Integer.parseInt(w[2]) : 1);
                    if (w.length > 3) {
                        ItemMeta meta = item.getItemMeta();
                        meta.setDisplayName(rest(w, 3));
                        item.setItemMeta(meta);
                    }
                    me().inventory.setItemInMainHand(item);
                }
                case "hold" -> me().inventory.held = java.util.Objects.checkIndex(Integer.parseInt(w[1]), 9);
                case "setblock" -> block(w).setType(material(w[4]));
                case "put" -> {
                    if (!(block(w).getState() instanceof InventoryHolder h)) throw new IllegalArgumentException("no container there");
                    h.getInventory().setItem(Integer.parseInt(w[4]), new ItemStack(material(w[5]), w.length > 6 ? Integer.parseInt(w[6]) : 1));
                }
                case "spawn" -> {
                    CraftEntity e = world().spawnEntity(new Location(world(), d(w[2]), d(w[3]), d(w[4])),
                            EntityType.valueOf(w[1].toUpperCase(Locale.ROOT)));
                    if (w.length > 5) e.setCustomName(rest(w, 5));
                    out.println("spawned " + e.type + " " + e.id);
                }
                case "equip" -> equip(w);
                case "tp" -> me().teleport(new Location(w.length > 4 ? server.createWorld(w[4]) : me().getWorld(), d(w[1]), d(w[2]), d(w[3])));
                case "click" -> click(w);
                case "drag" -> drag(w);
                case "close" -> me().closeInventory();
                case "wait" -> { return Integer.parseInt(w[1]); }
                case "show" -> show();
                case "inv" -> inv(player(w[1]));
                case "entities" -> entities();
                default -> {
                    if (!w[0].startsWith("/")) throw new IllegalArgumentException("unknown verb " + w[0]);
                    server.dispatchCommand(me(), line.substring(1));
                }
            }
        } catch (RuntimeException e) {
            out.println("! " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        return 0;
    }

    private CraftPlayer me() {
        if (current == null || !current.isOnline()) throw new IllegalStateException("no current player: join first");
        return current;
    }

    private CraftPlayer player(String name) {
        CraftPlayer p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private CraftWorld world() { return current != null ? (CraftWorld) current.getWorld() : server.createWorld("world"); }

    private Block block(String[] w) { return world().getBlockAt(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])); }

    private static Material material(String name) {
        Material m = Material.getMaterial(name.toUpperCase(Locale.ROOT));
        if (m == null) throw new IllegalArgumentException("unknown material " + name);
        return m;
    }

    private static double d(String s) { return Double.parseDouble(s); }

    private static String rest(String[] w, int from) { return String.join(" ", Arrays.copyOfRange(w, from, w.length)); }

    private void equip(String[] w) {
        CraftEntity e = server.getEntity(java.util.UUID.fromString(w[1]));
        if (e == null) throw new IllegalArgumentException("no entity " + w[1]);
        ItemStack item = new ItemStack(material(w[3]));
        if (w[2].matches("\\d+")) {
            if (e.inventory() == null) throw new IllegalArgumentException(e.type + " has no inventory");
            e.inventory().setItem(Integer.parseInt(w[2]), item);
            return;
        }
        if (!(e instanceof org.bukkit.entity.LivingEntity l)) throw new IllegalArgumentException(e.type + " has no equipment");
        EntityEquipment eq = l.getEquipment();
        switch (w[2].toLowerCase(Locale.ROOT)) {
            case "helmet" -> eq.setHelmet(item);
            case "chestplate" -> eq.setChestplate(item);
            case "leggings" -> eq.setLeggings(item);
            case "boots" -> eq.setBoots(item);
            case "mainhand" -> eq.setItemInMainHand(item);
            case "offhand" -> eq.setItemInOffHand(item);
            default -> throw new IllegalArgumentException("unknown slot " + w[2]);
        }
    }

    private InventoryView window() {
        if (me().view == null) throw new IllegalStateException("no window open");
        return me().view;
    }

    /** The event first; an uncancelled click then moves items as the client would. */
    private void click(String[] w) {
        InventoryView v = window();
        int raw = Integer.parseInt(w[1]);
        if (raw < 0 || raw >= v.countSlots()) throw new IllegalArgumentException("slot out of range");
        String mode = w.length > 2 ? w[2].toLowerCase(Locale.ROOT) : "left";
        ClickType type = switch (mode) {
            case "left" -> ClickType.LEFT;
            case "shift" -> ClickType.SHIFT_LEFT;
            case "number" -> ClickType.NUMBER_KEY;
            case "drop" -> ClickType.DROP;
            case "offhand" -> ClickType.SWAP_OFFHAND;
            default -> throw new IllegalArgumentException("unknown click " + mode);
        };
        int key = type == ClickType.NUMBER_KEY ? Integer.parseInt(w[3]) : -1;
        InventoryClickEvent event = new InventoryClickEvent(v, raw, type, key);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            out.println("(click cancelled)");
            return;
        }
        if (me().view != v) return;
        ItemStack item = v.getItem(raw);
        CraftPlayerInventory own = me().inventory;
        switch (type) {
            // Left click always swaps the slot and the cursor; unlike the game, a cursor stack
            // matching the slot is not merged into it.
            case LEFT -> {
                v.setItem(raw, v.getCursor());
                v.setCursor(item);
            }
            case SHIFT_LEFT -> {
                if (item == null) return;
                boolean moved = raw < v.getTopInventory().getSize() ? own.addItem(item, 0, 36)
                        : ((CraftInventory) v.getTopInventory()).addItem(item, 0, v.getTopInventory().getSize());
                if (moved) v.setItem(raw, null);
            }
            case NUMBER_KEY -> {
                ItemStack hot = own.getItem(key);
                own.setItem(key, item);
                v.setItem(raw, hot);
            }
            // The drop click only takes one from the stack; unlike the game's drop key, no item is
            // thrown into the world.
            case DROP -> {
                if (item != null) item.setAmount(item.getAmount() - 1);
                v.setItem(raw, item);
            }
            default -> {
                ItemStack off = own.getItem(40);
                own.setItem(40, item);
                v.setItem(raw, off);
            }
        }
    }

    /** The cursor stack is spread evenly over the slots; what does not divide stays on the cursor. */
    private void drag(String[] w) {
        InventoryView v = window();
        ItemStack cursor = v.getCursor();
        if (cursor == null) throw new IllegalStateException("nothing on the cursor");
        Set<Integer> slots = new LinkedHashSet<>();
        for (int i = 1; i < w.length; i++) {
            int raw = Integer.parseInt(w[i]);
            ItemStack there = v.getItem(raw);
            if (there == null || there.isSimilar(cursor)) slots.add(raw);
        }
        if (slots.isEmpty() || cursor.getAmount() < slots.size()) throw new IllegalStateException("cannot spread over those slots");
        InventoryDragEvent event = new InventoryDragEvent(v, slots);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            out.println("(drag cancelled)");
            return;
        }
        int each = cursor.getAmount() / slots.size();
        for (int raw : slots) {
            ItemStack there = v.getItem(raw);
            ItemStack put = cursor.clone();
            // Unlike a game drag, no slot is capped at the item's maximum stack size: each share
            // is added on top of what the slot holds.
            put.setAmount(each + (there != null ? there.getAmount() : 0));
            v.setItem(raw, put);
        }
        cursor.setAmount(cursor.getAmount() - each * slots.size());
        v.setCursor(cursor);
    }

    private void show() {
        InventoryView v = window();
        Inventory top = v.getTopInventory();
        out.println("window '" + v.getTitle().replaceAll("§.", "") + "' (" + top.getSize() + " slots)");
        // Runs of equal items in neighbouring slots print as one line, "36-44: ...".
        for (int i = 0, j; i < top.getSize(); i = j) {
            String d = top.getItem(i) != null ? describe(top.getItem(i)) : null;
            for (j = i + 1; j < top.getSize() && d != null && top.getItem(j) != null && d.equals(describe(top.getItem(j))); j++) { }
            if (d != null) out.println("  " + i + (j - 1 > i ? "-" + (j - 1) : "") + ": " + d);
        }
        if (v.getCursor() != null) out.println("  cursor: " + describe(v.getCursor()));
    }

    private void inv(CraftPlayer p) {
        out.println("inventory of " + p.name + " (held slot " + p.inventory.held + ")");
        String[] names = {"boots", "leggings", "chestplate", "helmet", "offhand"};
        for (int i = 0; i < 41; i++) {
            ItemStack item = p.inventory.getItem(i);
            if (item != null) out.println("  " + (i < 36 ? String.valueOf(i) : names[i - 36]) + ": " + describe(item));
        }
        for (int i = 0; i < 27; i++) if (p.enderChest.getItem(i) != null) out.println("  ender " + i + ": " + describe(p.enderChest.getItem(i)));
    }

    private void entities() {
        CraftPlayer p = me();
        out.println("entities near " + p.name);
        for (CraftEntity e : ((CraftWorld) p.getWorld()).entities.values()) {
            if (e == p || e.location.distanceSquared(p.location) > 128 * 128) continue;
            Location l = e.location;
            String block = e instanceof CraftEntity.Display d && d.block != null ? " " + d.block.getMaterial() : "";
            String inv = e.inventory() != null && !(e instanceof CraftPlayer) ? " items=" + Arrays.stream(e.inventory().getContents()).filter(java.util.Objects::nonNull).map(Console::describe).toList() : "";
            out.println("  " + e.id + " " + e.type + block + " (" + l.getBlockX() + "," + l.getBlockY() + "," + l.getBlockZ() + ")"
                    + (e.customName != null ? " '" + e.customName + "'" : "") + inv + (p.canSee(e) ? " seen" : " hidden"));
        }
    }

    static String describe(ItemStack item) {
        ItemMeta m = item.getItemMeta();
        String s = item.getType() + " x" + item.getAmount();
        if (m.hasDisplayName()) s += " '" + m.getDisplayName().replaceAll("§.", "") + "'";
        if (m.hasLore()) s += " {" + String.join(" | ", m.getLore()).replaceAll("§.", "") + "}";
        return s;
    }
}
