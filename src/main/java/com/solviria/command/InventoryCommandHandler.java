/*
 * Handles the inventory subcommand. It checks permission first, then that the sender is a player,
 * and then routes on the first argument to builders that open chest GUIs. These GUIs show a
 * player's inventory, the containers in one chunk, the containers across a world's loaded chunks,
 * a single container, or an entity's inventory and equipment. Each GUI is tied to a
 * ViewCommandHandler.ViewGuiHolder whose context string encodes what was shown, so handleRefresh
 * can parse it and rebuild the same view. The chunk and world list views store their sorted
 * entries per viewer in containerViewData, and openContainerView reads from that list by index, so
 * a list view must be opened for a viewer before any container view.
 */
package com.solviria.command;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.solviria.SolviRia;
import com.solviria.config.Messages;
import com.solviria.scanner.ContainerUtil;
import com.solviria.scanner.McaChunkReader;
import com.solviria.scanner.NbtUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.translation.GlobalTranslator;
import net.minecraft.core.RegistryAccess;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Handles the inventory subcommand, opening GUIs over player, container
 * and entity inventories.
 */
public class InventoryCommandHandler implements SubCommandHandler {

    /**
     * Gives access to messages and to the server, which is used for offline player lookup,
     * exact-name lookup and, through a CraftServer cast, the registry access needed when reading
     * chunk files.
     */
    final SolviRia plugin;

    /**
     * Six rows of nine slots. Slots 0-44 hold content and the last row, 45-53, holds navigation
     * buttons in every 54-slot view built here.
     */
    private static final int GUI_SIZE = 54;
    /**
     * Entries per page, equal to the five content rows above the navigation row. It is used to
     * paginate the player list, container lists, chunk groups and the contents of one container.
     */
    public static final int PAGE_SIZE = 45;
    /**
     * This slot sits in the navigation row, right of the page-info paper at 49, so the toggle
     * never covers a content slot.
     */
    private static final int TOGGLE_SLOT = 50;

    /**
     * Container metadata for container listing.
     */
    public record ContainerEntry(String type, int x, int y, int z, List<ItemStack> items,
                                  String entityType, String customName) {}

    /**
     * Stores sorted container data per viewer UUID for page navigation.
     */
    private final Map<UUID, List<ContainerEntry>> containerViewData = new HashMap<>();

    /**
     * Tracks whether each viewer has entity equipment display enabled, keyed by player UUID.
     */
    private final Map<UUID, Boolean> entityEquipmentVisible = new HashMap<>();

    /**
     * Returns whether the given player has entity equipment display enabled.
     */
    public boolean isEntityEquipmentVisible(Player p) {
        // A viewer with no entry counts as hidden, so entity equipment stays out of scans until
        // the viewer toggles it on for the first time.
        return entityEquipmentVisible.getOrDefault(p.getUniqueId(), false);
    }

    /**
     * Toggles entity equipment display for the given player.
     *
     * @return the new visibility state
     */
    public boolean toggleEntityEquipment(Player p) {
        // Because the default is false, the first toggle by a viewer turns the display on. The
        // value is stored per UUID, so it is kept across GUI openings.
        boolean newVal = !isEntityEquipmentVisible(p);
        entityEquipmentVisible.put(p.getUniqueId(), newVal);
        return newVal;
    }

    public InventoryCommandHandler(SolviRia plugin) {
        this.plugin = plugin;
    }

    /**
     * Messages are fetched from the plugin on every call rather than being held in a field of this
     * handler.
     */
    private Messages msg() { return plugin.getMessages(); }

    @Override
    public boolean handle(CommandSender sender, String[] args) {
        Messages msg = msg();

        // Permission is checked before the sender type, so a console without the permission gets
        // the no-permission message rather than the player-only message.
        if (!hasAccess(sender)) {
            sender.sendMessage(msg.get("inventory.no_perm"));
            return true;
        }

        // The pattern variable p is the viewer for every GUI opened below. Each GUI needs a Player
        // to open an inventory on.
        if (!(sender instanceof Player p)) {
            sender.sendMessage(msg.get("inventory.player_only"));
            return true;
        }

        // With no subcommand the usage lines are shown and true is returned, so no separate usage
        // handling is needed.
        if (args.length < 1) {
            sendUsage(p, msg);
            return true;
        }

        // The subcommand name is lower-cased before matching, so "Player" and "PLAYER" both reach
        // the player branch. Every branch ends by returning true.
        return switch (args[0].toLowerCase()) {
            case "player" -> {
                if (args.length < 2) {
                    // Without a name the viewer gets the paginated list of online players. With a
                    // name the three-page inventory view opens on page 1.
                    openPlayerInvListView(p, 1, null);
                } else {
                    openPlayerInvView(p, args[1], 1, null);
                }
                yield true;
            }
            case "chunk" -> {
                // When parseChunkCoords yields null, the world, chunk X and chunk Z all fall back
                // to the chunk the viewer is standing in.
                CommandHelper.ChunkCoords c = CommandHelper.parseChunkCoords(p, args, 1);
                String w = c != null ? c.world() : p.getWorld().getName();
                int cx = c != null ? c.cx() : p.getLocation().getChunk().getX();
                int cz = c != null ? c.cz() : p.getLocation().getChunk().getZ();
                openContainerListView(p, w, cx, cz, 1, null);
                yield true;
            }
            case "world" -> {
                // The world name is optional and defaults to the viewer's current world. An
                // unknown name is reported by openWorldContainerListView.
                String w = args.length >= 2 ? args[1] : p.getWorld().getName();
                openWorldContainerListView(p, w, 1, null);
                yield true;
            }
            case "container" -> handleContainer(p, args);
            case "entity" -> handleEntity(p, args);
            default -> {
                sendUsage(p, msg);
                yield true;
            }
        };
    }

    /**
     * Sends the five usage lines. This runs for no arguments and for an unknown subcommand.
     */
    private void sendUsage(Player p, Messages msg) {
        p.sendMessage(msg.get("inventory.usage_player"));
        p.sendMessage(msg.get("inventory.usage_chunk"));
        p.sendMessage(msg.get("inventory.usage_world"));
        p.sendMessage(msg.get("inventory.usage_container"));
        p.sendMessage(msg.get("inventory.usage_entity"));
    }

    // ─── Player Inventory ────────────────────────────────────────────

    /**
     * Opens a 3-page player inventory GUI.
     * Page 1: Main inventory (27 backpack + 9 hotbar).
     * Page 2: Equipment (armor, main hand + offhand).
     * Page 3: Ender chest.
     *
     * For offline players, reads inventory from the .dat file directly.
     */
    public void openPlayerInvView(Player p, String name, int page, ViewCommandHandler.ViewGuiHolder back) {
        // The view is read from live inventories for online players and from the player's .dat
        // file otherwise. The GUI is rebuilt for the requested page only.
        Messages msg = msg();

        // An online match is tried first, exact name and then ignoring case. The offline lookup
        // below runs only when no online player matches.
        Player target = resolveExactPlayer(name);
        String playerUuid;
        String playerName;
        boolean isOnline;

        if (target != null) {
            playerUuid = target.getUniqueId().toString();
            playerName = target.getName();
            isOnline = true;
        } else {
            // Try offline player
            OfflinePlayer offline = plugin.getServer().getOfflinePlayer(name);
            // getOfflinePlayer by name can return a profile whose name is null or different. Both
            // cases are rejected, so only a stored player with this name, ignoring case, gets past
            // this check.
            if (offline.getName() == null || !offline.getName().equalsIgnoreCase(name)) {
                p.sendMessage(msg.get("inventory.player_not_found", "{player}", name));
                return;
            }
            // A player known by name who never joined has no saved inventory to show, so they get
            // the same not-found message.
            if (!offline.hasPlayedBefore()) {
                p.sendMessage(msg.get("inventory.player_not_found", "{player}", name));
                return;
            }
            playerUuid = offline.getUniqueId().toString();
            playerName = offline.getName();
            isOnline = false;
        }

        // Read inventory from appropriate source
        ItemStack[] mainInv = new ItemStack[36];
        // These defaults give every page an array to read. When an offline player has no .dat file
        // or it cannot be read, all three pages open with empty slots.
        ItemStack[] armor = new ItemStack[4];
        ItemStack offhand = null;
        ItemStack[] enderChest = new ItemStack[27];

        // isOnline is true only when resolveExactPlayer matched. playerName is then the player's
        // real name, so the exact lookup here finds them even if the typed name differed in case.
        if (isOnline) {
            Player onlineTarget = plugin.getServer().getPlayerExact(playerName);
            if (onlineTarget != null) {
                PlayerInventory inv = onlineTarget.getInventory();
                // Bukkit player contents start with hotbar slots 0-8 and then main slots 9-35.
                // Copying the first 36 takes exactly those and leaves armor and offhand out.
                for (int i = 0; i < 36; i++) {
                    mainInv[i] = inv.getContents()[i] != null ? inv.getContents()[i].clone() : null;
                }
                // Bukkit returns armor as boots, leggings, chestplate, helmet. Page 2 relies on
                // this order when it reads index 3 as the helmet and index 0 as the boots.
                armor = inv.getArmorContents().clone();
                offhand = inv.getItemInOffHand().clone();
                // The ender chest has 27 slots. Each non-null item is cloned so the GUI never
                // holds the live stack.
                for (int i = 0; i < 27; i++) {
                    enderChest[i] = onlineTarget.getEnderChest().getItem(i) != null
                            ? onlineTarget.getEnderChest().getItem(i).clone() : null;
                }
            }
        } else {
            // Read from .dat file
            File datFile = findPlayerDatFile(playerUuid);
            // When the file is missing or the reader returns null, the empty defaults above are
            // kept and the view still opens.
            if (datFile != null) {
                // The reader returns main inventory, armor, offhand and ender chest separately,
                // replacing all four defaults together.
                NbtUtil.PlayerInventoryData invData = NbtUtil.readPlayerInventorySeparated(datFile, plugin);
                if (invData != null) {
                    mainInv = invData.mainInventory();
                    armor = invData.armor();
                    offhand = invData.offhand();
                    enderChest = invData.enderChest();
                }
            }
        }

        // The number of pages is fixed at three. The page is clamped into 1..3, so a stale or
        // out-of-range page from a refresh still opens a valid page, for example 5 becomes 3.
        int totalPages = 3;
        if (page < 1) page = 1;
        if (page > totalPages) page = totalPages;

        // The context "player:<uuid>:<name>" lets handleRefresh reopen by name. Splitting with a
        // limit of three keeps the name intact as the third part.
        ViewCommandHandler.ViewGuiHolder holder = new ViewCommandHandler.ViewGuiHolder(
                ViewCommandHandler.ViewType.PLAYER_INV, "player:" + playerUuid + ":" + playerName, page, totalPages, back);
        // This is one border stack, cloned for every slot it fills, so each GUI slot gets its own
        // ItemStack.
        ItemStack border = ViewCommandHandler.borderPaneStatic();

        Inventory gui;

        // The page 1 layout mirrors the vanilla screen: backpack rows on top, the hotbar beneath
        // them, then a border row, then navigation.
        if (page == 1) {
            // Page 1: Main inventory — slots 0-26 backpack, 27-35 hotbar
            String title = buildTitle("§8" + msg.getRaw("inventory.page_backpack") + ":" + playerName, page, totalPages);
            gui = Bukkit.createInventory(holder, GUI_SIZE, title);

            // Backpack: GUI slots 0-26 ← player slots 9-35
            for (int i = 0; i < 27; i++) {
                // GUI slot i shows player slot i+9. For example GUI slot 0 shows player slot 9 and
                // GUI slot 26 shows player slot 35.
                int playerSlot = i + 9;
                // This bound check covers a main-inventory array from the .dat reader that is
                // shorter than 36. Missing slots are left empty.
                ItemStack item = playerSlot < mainInv.length ? mainInv[playerSlot] : null;
                if (item != null) {
                    // cleanItems keeps a copy of each real item by GUI slot. The separate clone
                    // placed in the GUI can differ from it without affecting this copy.
                    holder.cleanItems.put(i, item.clone());
                    gui.setItem(i, item.clone());
                }
            }

            // Hotbar: GUI slots 27-35 ← player slots 0-8
            for (int i = 0; i < 9; i++) {
                // Player hotbar slots 0-8 go to GUI slots 27-35, so the hotbar appears directly
                // beneath the three backpack rows.
                ItemStack item = mainInv[i];
                if (item != null) {
                    holder.cleanItems.put(27 + i, item.clone());
                    gui.setItem(27 + i, item.clone());
                }
            }

            // Fill row 5 (slots 36-44) with border
            for (int i = 36; i <= 44; i++) {
                // Slots 36-44 are filled so the content area ends at row 4 and the navigation row
                // starts after a full border row.
                gui.setItem(i, border.clone());
            }

        } else if (page == 2) {
            // Page 2: Equipment
            String title = buildTitle("§8" + msg.getRaw("inventory.page_equipment") + ":" + playerName, page, totalPages);
            gui = Bukkit.createInventory(holder, GUI_SIZE, title);

            // Fill all with border first
            for (int i = 0; i < 45; i++) gui.setItem(i, border.clone());

            // Equipment layout:
            // Row 1: Helmet (slot 4)
            // Row 2: Chestplate (slot 13)
            // Row 3: Leggings (slot 22), Main Hand (slot 23)
            // Row 4: Boots (slot 31), Offhand (slot 32)
            placeArmorItem(gui, holder, 4, armor.length > 3 ? armor[3] : null, msg.get("inventory.slot_helmet"), msg);
            // Armor indices map in reverse of the GUI rows: index 3 is the helmet in row 1, 2 is
            // the chestplate, 1 is the leggings and 0 is the boots in row 4.
            placeArmorItem(gui, holder, 13, armor.length > 2 ? armor[2] : null, msg.get("inventory.slot_chestplate"), msg);
            placeArmorItem(gui, holder, 22, armor.length > 1 ? armor[1] : null, msg.get("inventory.slot_leggings"), msg);

            // Main hand from hotbar (if online, read current held slot)
            ItemStack mainHandItem = null;
            // The held item is only known for an online player. Offline viewers see the labelled
            // empty placeholder in slot 23.
            if (isOnline && target != null) {
                Player online = plugin.getServer().getPlayerExact(playerName);
                if (online != null) {
                    // getHeldItemSlot returns a hotbar index 0-8, so this reads the hotbar item
                    // the player currently holds.
                    mainHandItem = online.getInventory().getItem(online.getInventory().getHeldItemSlot());
                }
            }
            // A null or air item makes placeArmorItem draw the gray placeholder with the main-hand
            // label.
            placeArmorItem(gui, holder, 23, mainHandItem, msg.get("inventory.slot_mainhand"), msg);

            placeArmorItem(gui, holder, 31, armor.length > 0 ? armor[0] : null, msg.get("inventory.slot_boots"), msg);
            placeArmorItem(gui, holder, 32, offhand, msg.get("inventory.slot_offhand"), msg);

        } else {
            // Page 3: Ender chest
            String title = buildTitle("§8" + msg.getRaw("inventory.page_ender_chest") + ":" + playerName, page, totalPages);
            gui = Bukkit.createInventory(holder, GUI_SIZE, title);

            // Ender chest slots 0-26 map one-to-one to the first three GUI rows. Rows 4 and 5 are
            // bordered below.
            for (int i = 0; i < 27; i++) {
                ItemStack item = enderChest[i];
                if (item != null) {
                    holder.cleanItems.put(i, item.clone());
                    gui.setItem(i, item.clone());
                }
            }
            // Fill rows 4-5 with border
            for (int i = 27; i <= 44; i++) gui.setItem(i, border.clone());
        }

        // Navigation row (row 6)
        addInvNavigation(gui, page, totalPages, holder, msg);

        // The page is rebuilt and reopened on every navigation or refresh, so online players'
        // items are read again each time.
        p.openInventory(gui);
    }

    /**
     * Real items are recorded in cleanItems and shown as clones. Empty or air slots get a gray
     * pane named "<label> <empty>" with no cleanItems entry, so only real items appear there.
     */
    private void placeArmorItem(Inventory gui, ViewCommandHandler.ViewGuiHolder holder,
                                int slot, ItemStack item, String label, Messages msg) {
        // Air is treated like null here. An offhand read from a live inventory that holds nothing
        // still shows the placeholder.
        if (item != null && !item.getType().isAir()) {
            holder.cleanItems.put(slot, item.clone());
            gui.setItem(slot, item.clone());
        } else {
            ItemStack placeholder = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
            ItemMeta pm = placeholder.getItemMeta();
            if (pm != null) {
                pm.setDisplayName(label + " " + msg.get("inventory.slot_empty"));
                placeholder.setItemMeta(pm);
            }
            gui.setItem(slot, placeholder);
        }
    }

    /**
     * Navigation row layout: 45 previous, 46 back, 48 refresh, 49 page info, 53 next. The
     * remaining slots keep the border.
     */
    private void addInvNavigation(Inventory gui, int page, int totalPages,
                                   ViewCommandHandler.ViewGuiHolder holder, Messages msg) {
        ItemStack border = ViewCommandHandler.borderPaneStatic();
        // The whole row is bordered first, so the buttons placed afterwards replace border panes
        // and any unused button slot stays a border.
        for (int i = 45; i <= 53; i++) gui.setItem(i, border.clone());

        // The back button appears only when a parent holder was passed in. Views opened straight
        // from the command have none.
        if (holder.hasBack()) {
            ItemStack backBtn = new ItemStack(Material.BARRIER);
            ItemMeta bm = backBtn.getItemMeta();
            if (bm != null) {
                bm.setDisplayName(msg.get("inventory.nav_back"));
                backBtn.setItemMeta(bm);
            }
            gui.setItem(46, backBtn);
        }

        if (page > 1) {
            ItemStack prev = new ItemStack(Material.ARROW);
            ItemMeta pm = prev.getItemMeta();
            if (pm != null) {
                // The label names the page being moved to. From page 2 the arrow reads as going to
                // the backpack, and from page 3 as going to the equipment.
                String label = switch (page) {
                    case 2 -> msg.get("inventory.nav_to_backpack");
                    case 3 -> msg.get("inventory.nav_to_equipment");
                    default -> msg.get("inventory.nav_prev_page");
                };
                // The number shown is the destination page. On page 3 of 3 this reads "(2/3)".
                pm.setDisplayName(label + " (" + (page - 1) + "/" + totalPages + ")");
                prev.setItemMeta(pm);
            }
            gui.setItem(45, prev);
        }

        if (page < totalPages) {
            ItemStack next = new ItemStack(Material.ARROW);
            ItemMeta nm = next.getItemMeta();
            if (nm != null) {
                String label = switch (page) {
                    // From page 1 the next arrow names equipment and from page 2 it names the
                    // ender chest. Page 3 has no next arrow because page < totalPages fails.
                    case 1 -> msg.get("inventory.nav_equipment_next");
                    case 2 -> msg.get("inventory.nav_ender_chest_next");
                    default -> msg.get("inventory.nav_next_page");
                };
                // The "§a" prefix colors the next label green. The previous arrow keeps whatever
                // formatting its message already carries.
                nm.setDisplayName("§a" + label + " (" + (page + 1) + "/" + totalPages + ")");
                next.setItemMeta(nm);
            }
            gui.setItem(53, next);
        }

        // Raw page names are used so they can be wrapped in the "§e" color below without the
        // message formatting of get.
        String[] pageLabels = {
            msg.getRaw("inventory.page_backpack"), msg.getRaw("inventory.page_equipment"), msg.getRaw("inventory.page_ender_chest")
        };
        // Pages 1-3 take their name from the array by page-1. Any other page falls back to the
        // generic indicator message.
        String pageName = page >= 1 && page <= 3 ? pageLabels[page - 1]
                : msg.get("inventory.nav_page_indicator", "{page}", String.valueOf(page), "{total}", String.valueOf(totalPages));
        ItemStack info = new ItemStack(Material.PAPER);
        ItemMeta im = info.getItemMeta();
        if (im != null) {
            im.setDisplayName("§e" + pageName + " §8(" + page + "/" + totalPages + ")");
            info.setItemMeta(im);
        }
        // The info paper at 49 sits between refresh at 48 and any toggle at 50.
        gui.setItem(49, info);

        ItemStack refreshBtn = new ItemStack(Material.CLOCK);
        ItemMeta rm = refreshBtn.getItemMeta();
        if (rm != null) {
            rm.setDisplayName(msg.get("inventory.nav_refresh"));
            rm.setLore(List.of(msg.get("inventory.nav_refresh_lore")));
            refreshBtn.setItemMeta(rm);
        }
        // The refresh clock at 48 is read back through handleRefresh, which rebuilds this view
        // from the holder's context.
        gui.setItem(48, refreshBtn);
    }

    // ─── Player List View ──────────────────────────────────────────────

    /**
     * Finds the player data file for a given UUID by checking each world's playerdata directory.
     */
    private File findPlayerDatFile(String uuid) {
        // Worlds are checked in Bukkit's world order and the first world holding
        // playerdata/<uuid>.dat wins. A null return means no loaded world has a file for this
        // UUID.
        for (World world : Bukkit.getWorlds()) {
            File datFile = new File(world.getWorldFolder(), "playerdata/" + uuid + ".dat");
            if (datFile.exists()) return datFile;
        }
        return null;
    }

    /**
     * Finds a player by name with exact case matching preferred.
     * Pass 1: exact {@code getPlayerExact} lookup.
     * Pass 2: case-insensitive fallback among online players.
     *
     * @return the matched player, or {@code null} if none found
     */
    private Player resolveExactPlayer(String name) {
        // The exact match is tried first, so a player whose name matches exactly beats another
        // online player whose name differs only in case.
        Player exact = plugin.getServer().getPlayerExact(name);
        if (exact != null) return exact;
        // The fallback returns the first online player whose name equals the given name ignoring
        // case, in the server's iteration order.
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            if (online.getName().equalsIgnoreCase(name)) return online;
        }
        return null;
    }

    /**
     * Opens a paginated 45-slot view listing all online players as player head items.
     * Clicking a head opens that player's inventory view (3-page flip).
     *
     * @param p    the player who opens the view
     * @param page 1-based page number
     * @param back the parent holder for back-nav (may be null)
     */
    public void openPlayerInvListView(Player p, int page, ViewCommandHandler.ViewGuiHolder back) {
        // Players are listed as heads, 45 per page, with world and health in the lore and their
        // name recorded per slot.
        Messages msg = msg();
        // The online players are copied into a list so they can be indexed by position. The page
        // is built from this snapshot.
        List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
        int total = online.size();
        // This is ceiling division with at least one page. 0 players gives 1 page, 45 gives 1 and
        // 46 gives 2.
        int totalPages = Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
        // Only the upper bound is clamped here. A page past the end, for example after players
        // leave, shows the last page.
        if (page > totalPages) page = totalPages;
        // With 50 players on page 2, start is 45 and end is 50, so slots 0-4 are filled.
        int start = (page - 1) * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, total);

        // The title is a fixed literal rather than a message key, with the page suffix added by
        // buildTitle.
        String title = buildTitle("§8在线玩家背包", page, totalPages);
        // The context is empty, so handleRefresh matches no prefix and returns false for this
        // view.
        ViewCommandHandler.ViewGuiHolder holder = new ViewCommandHandler.ViewGuiHolder(
                ViewCommandHandler.ViewType.PLAYER_INV_LIST, "", page, totalPages, back);
        Inventory gui = Bukkit.createInventory(holder, GUI_SIZE, title);

        for (int i = start; i < end; i++) {
            Player target = online.get(i);
            int slot = i - start;
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            var meta = head.getItemMeta();
            // The head's meta is only changed when it is a SkullMeta. Otherwise a plain head is
            // shown, still with its slot context.
            if (meta instanceof SkullMeta skull) {
                skull.setOwningPlayer(target);
                skull.setDisplayName("§e" + target.getName());
                List<String> lore = new ArrayList<>();
                lore.add(msg.get("inventory.player_list_world", "{world}", target.getWorld().getName()));
                // Health is formatted to one decimal, so 20.0 appears as "20.0".
                lore.add(msg.get("inventory.player_list_health", "{health}",
                         String.format("%.1f", target.getHealth())));
                lore.add("");
                lore.add(msg.get("inventory.player_list_click_hint"));
                skull.setLore(lore);
                head.setItemMeta(skull);
            }
            // Each head slot is mapped to the player's name, which is what the list records so
            // that a click can be resolved to a player.
            holder.slotContext.put(slot, target.getName());
            gui.setItem(slot, head);
        }

        // The list reuses the container-list navigation row. It gets prev, next, back, info and
        // refresh but no entity toggle.
        addContainerListNav(gui, page, totalPages, holder, msg);
        p.openInventory(gui);
    }

    // ─── Container Listing ──────────────────────────────────────────

    /**
     * Opens a container list GUI for the given chunk.
     * Scans both loaded and unloaded chunks. Each container becomes a clickable item.
     */
    public void openContainerListView(Player p, String worldName, int cx, int cz, int page,
                                      ViewCommandHandler.ViewGuiHolder back) {
        // A live block-state scan is tried first. Only if it finds nothing is the region file
        // read. The sorted result is stored for the viewer before rendering.
        Messages msg = msg();

        // Scan containers in the chunk
        List<ContainerEntry> containers = new ArrayList<>();

        // First try live block-state scan (loads the chunk if needed, optionally includes entities)
        boolean showEntities = isEntityEquipmentVisible(p);
        // getWorld returns null for a name that is not loaded. In that case the live scan is
        // skipped and the file fallback below also finds no folder.
        World world = Bukkit.getWorld(worldName);
        if (world != null) {
            // getChunkAt returns a chunk handle even when the chunk is not loaded. Whether it is
            // loaded is checked separately below.
            Chunk chunk = world.getChunkAt(cx, cz);
            // The prior load state is recorded so that only a chunk this method loaded is unloaded
            // afterwards. Chunks already loaded by players are left alone.
            boolean wasLoaded = chunk.isLoaded();
            if (!wasLoaded) {
                // load(true) may generate the chunk if it does not exist yet, so the scan always
                // has a chunk to read.
                chunk.load(true);
            }

            // showEntities is passed as the last flag, so entity equipment entries appear only
            // when the viewer has the toggle on.
            List<ContainerUtil.ContainerInfo> containerInfos =
                    ContainerUtil.findContainers(chunk, true, true, true, true, showEntities);
            for (ContainerUtil.ContainerInfo info : containerInfos) {
                List<ItemStack> items = new ArrayList<>();
                for (ContainerUtil.SlotItem si : info.items()) {
                    // Item clones are stored so the cached entries do not reference stacks that
                    // stay in the world.
                    items.add(si.item().clone());
                }
                // Block coordinates come from the container's location. Entity type and custom
                // name are carried for entity equipment labels.
                containers.add(new ContainerEntry(info.containerType(),
                        info.location().getBlockX(), info.location().getBlockY(), info.location().getBlockZ(),
                        items, info.entityType(), info.customName()));
            }

            if (!wasLoaded) {
                // unload(true) saves the chunk while unloading it, so the temporary load does not
                // drop chunk data.
                chunk.unload(true);
            }
        }

        // If live scan found nothing, fall back to .mca NBT parsing
        if (containers.isEmpty()) {
            // The fallback runs only when the live scan produced no entries, including the case
            // where the world was not found.
            File worldFolder = world != null ? world.getWorldFolder() : null;
            // When getWorld found nothing, the loaded worlds are searched once more by exact name
            // for a folder.
            if (worldFolder == null) {
                for (World w : Bukkit.getWorlds()) {
                    if (w.getName().equals(worldName)) {
                        worldFolder = w.getWorldFolder();
                        break;
                    }
                }
            }
            if (worldFolder != null) {
                // The cast reaches the server's registry access, which is passed to readChunkItems
                // along with the chunk coordinates and the same filter flags.
                RegistryAccess registryAccess = ((CraftServer) plugin.getServer()).getServer().registryAccess();
                List<McaChunkReader.ContainerFromNbt> mcaContainers =
                        McaChunkReader.readChunkItems(worldFolder, cx, cz, registryAccess, true, true, true, true, showEntities);
                for (McaChunkReader.ContainerFromNbt mc : mcaContainers) {
                    List<ItemStack> items = new ArrayList<>();
                    for (McaChunkReader.SlotItemNbt si : mc.items()) {
                        items.add(si.item().clone());
                    }
                    // Entries read from the file have no entity type or custom name. They are
                    // labelled by container type alone.
                    containers.add(new ContainerEntry(mc.containerType(),
                            mc.worldX(), mc.worldY(), mc.worldZ(), items, null, null));
                }
            }
        }

        // When both scans are empty, the viewer gets a message and no GUI. containerViewData keeps
        // whatever list it held before.
        if (containers.isEmpty()) {
            p.sendMessage(msg.get("inventory.no_containers_chunk",
                    "{cx}", String.valueOf(cx), "{cz}", String.valueOf(cz)));
            return;
        }

        // Sort: type → x → y → z
        containers.sort(Comparator
                .comparing(ContainerEntry::type)
                .thenComparingInt(ContainerEntry::x)
                .thenComparingInt(ContainerEntry::y)
                .thenComparingInt(ContainerEntry::z));

        // This replaces the viewer's previous list. Indices used later by openContainerView refer
        // to positions in this sorted list.
        containerViewData.put(p.getUniqueId(), containers);

        int total = containers.size();
        // This is the same ceiling division as the other lists. 46 containers gives 2 pages.
        int totalPages = Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
        if (page > totalPages) page = totalPages;

        String title = buildTitle("§8" + msg.getRaw("inventory.page_chunk_containers") + " (" + cx + "," + cz + ")", page, totalPages);
        // The context "chunk:<world>:<cx>:<cz>" is split on colons by handleRefresh, which parses
        // parts 2 and 3 as chunk coordinates.
        ViewCommandHandler.ViewGuiHolder holder = new ViewCommandHandler.ViewGuiHolder(
                ViewCommandHandler.ViewType.CONTAINER_LIST, "chunk:" + worldName + ":" + cx + ":" + cz, page, totalPages, back);
        Inventory gui = Bukkit.createInventory(holder, GUI_SIZE, title);

        // The entries are rendered first, then the navigation row, then the toggle. The toggle at
        // slot 50 overwrites that border pane.
        renderContainerList(gui, holder, containers, page, msg);
        addContainerListNav(gui, page, totalPages, holder, msg);
        addEntityEquipmentToggle(gui, showEntities, msg);

        p.openInventory(gui);
    }

    /**
     * Renders the container entries for the specified page.
     */
    private void renderContainerList(Inventory gui, ViewCommandHandler.ViewGuiHolder holder,
                                     List<ContainerEntry> containers, int page, Messages msg) {
        // Only entries from (page-1)*45 to the end of that page are drawn. Each entry's GUI slot
        // is its index minus start.
        int total = containers.size();
        int start = (page - 1) * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, total);

        for (int i = start; i < end; i++) {
            ContainerEntry entry = containers.get(i);
            int slot = i - start;
            ItemStack display = containerIconItem(entry.type(), entry.entityType());
            var meta = display.getItemMeta();
            if (meta != null) {
                // Entity equipment with a known entity type is named by the translated entity
                // name. Every other entry uses containerTypeName.
                String typeName = ("ENTITY_EQUIPMENT".equals(entry.type()) && entry.entityType() != null)
                        ? entityTypeDisplayName(entry.entityType()) : containerTypeName(entry.type(), msg);
                if (entry.customName() != null && !entry.customName().isEmpty()) {
                    // An entity's custom name stands alone because it already names the entity. A
                    // block's custom name gets the type in grey brackets.
                    if ("ENTITY_EQUIPMENT".equals(entry.type())) {
                        // For entity equipment, the custom name is the entity name
                        meta.setDisplayName(entry.customName());
                    } else {
                        meta.setDisplayName(entry.customName() + " §8[" + typeName + "]");
                    }
                } else {
                    meta.setDisplayName("§e" + typeName);
                }
                List<String> lore = new ArrayList<>();
                lore.add(msg.get("inventory.container_coords",
                        "{x}", String.valueOf(entry.x()), "{y}", String.valueOf(entry.y()), "{z}", String.valueOf(entry.z())));
                lore.add(msg.get("inventory.container_item_count",
                        "{count}", String.valueOf(entry.items().size())));
                // A hint is added only when the container needs more than one page. 100 items
                // gives (100+44)/45 = 3 pages.
                if (entry.items().size() > PAGE_SIZE) {
                    lore.add(msg.get("inventory.container_pages_hint", "{pages}",
                            String.valueOf((entry.items().size() + PAGE_SIZE - 1) / PAGE_SIZE)));
                }
                lore.add("");
                lore.add(msg.get("inventory.container_click_to_view"));
                meta.setLore(lore);
                display.setItemMeta(meta);
            }
            // The item count in the lore counts entries in the items list, which holds what the
            // scan returned per slot.
            gui.setItem(slot, display);
        }
    }

    // ─── World Container Listing ────────────────────────────────────

    /**
     * Opens a world container list GUI aggregating containers from ALL loaded chunks
     * using ContainerUtil (skipping NBT fallback). Each chunk is a clickable item.
     */
    public void openWorldContainerListView(Player p, String worldName, int page,
                                           ViewCommandHandler.ViewGuiHolder back) {
        // Only currently loaded chunks are scanned, with no file fallback. Containers are grouped
        // per chunk, and each chunk becomes one clickable entry.
        Messages msg = msg();
        // An unloaded or unknown world is reported at once. No scan is done and containerViewData
        // is not changed.
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            p.sendMessage(msg.get("general.world_not_found", "{world}", worldName));
            return;
        }

        // 1. Scan all loaded chunks for containers
        record ChunkContainerGroup(int cx, int cz, List<ContainerEntry> containers) {}
        // Each group holds one chunk's coordinates and its container entries.
        List<ChunkContainerGroup> chunkGroups = new ArrayList<>();
        boolean showEntities = isEntityEquipmentVisible(p);

        // getLoadedChunks covers only chunks in memory, so containers in unloaded chunks never
        // appear in this view.
        for (Chunk chunk : world.getLoadedChunks()) {
            List<ContainerUtil.ContainerInfo> containerInfos =
                    ContainerUtil.findContainers(chunk, true, true, true, true, showEntities);
            // Chunks with no containers are skipped, so every group holds at least one entry and
            // get(0) below always has an element.
            if (!containerInfos.isEmpty()) {
                List<ContainerEntry> entries = new ArrayList<>();
                for (ContainerUtil.ContainerInfo info : containerInfos) {
                    List<ItemStack> items = new ArrayList<>();
                    for (ContainerUtil.SlotItem si : info.items()) {
                        items.add(si.item().clone());
                    }
                    entries.add(new ContainerEntry(info.containerType(),
                            info.location().getBlockX(), info.location().getBlockY(),
                            info.location().getBlockZ(), items,
                            info.entityType(), info.customName()));
                }
                // The group keeps the chunk coordinates so the slot context and label can name the
                // chunk.
                chunkGroups.add(new ChunkContainerGroup(chunk.getX(), chunk.getZ(), entries));
            }
        }

        if (chunkGroups.isEmpty()) {
            p.sendMessage(msg.get("inventory.no_containers_world", "{world}", worldName));
            return;
        }

        // 2. Sort chunks by container count descending
        chunkGroups.sort(Comparator.comparingInt(
                (ChunkContainerGroup g) -> -g.containers().size()));

        // 3. Index entries per chunk
        Map<String, List<ContainerEntry>> allContainers = new HashMap<>();
        for (ChunkContainerGroup g : chunkGroups) {
            allContainers.put(g.cx() + ":" + g.cz(), g.containers());
        }
        // Flatten for containerViewData (used by openContainerView for view-navigation data)
        List<ContainerEntry> flatList = new ArrayList<>();
        // Groups are flattened in the sorted chunk order, so indices run chunk by chunk. If the
        // first chunk has 5 containers it occupies indices 0-4 and the next chunk starts at 5.
        for (ChunkContainerGroup g : chunkGroups) {
            flatList.addAll(g.containers());
        }
        // This replaces any list stored by an earlier chunk view, so container indices for this
        // viewer now refer to the flattened world list.
        containerViewData.put(p.getUniqueId(), flatList);

        int total = chunkGroups.size();
        // Pages count chunks, not containers. 90 chunks with containers gives 2 pages.
        int totalPages = Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
        if (page > totalPages) page = totalPages;
        int start = (page - 1) * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, total);

        String title = buildTitle("§8世界容器:" + worldName, page, totalPages);
        // The context "world:<name>" is read back by handleRefresh as everything after its
        // six-character prefix.
        ViewCommandHandler.ViewGuiHolder holder = new ViewCommandHandler.ViewGuiHolder(
                ViewCommandHandler.ViewType.CONTAINER_LIST, "world:" + worldName, page, totalPages, back);
        Inventory gui = Bukkit.createInventory(holder, GUI_SIZE, title);

        for (int i = start; i < end; i++) {
            ChunkContainerGroup group = chunkGroups.get(i);
            int slot = i - start;
            // The chunk's container count is shown in the lore and also fixed the group's position
            // in the sort.
            int containerCount = group.containers().size();

            // Determine most common container type for icon
            String mostCommonType = group.containers().stream()
                    .collect(Collectors.groupingBy(ContainerEntry::type, Collectors.counting()))
                    .entrySet().stream()
                    .max(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey)
                    .orElse("CHEST");

            // Pick a representative entity type for entity equipment icon
            ContainerEntry sampleEntry = group.containers().get(0);
            // The entity head icon is used only when the most common type is entity equipment, and
            // it takes the first entry's entity type. When that entry has no entity type,
            // containerIconItem reaches its default branch and returns a chest.
            ItemStack display = containerIconItem(mostCommonType,
                    "ENTITY_EQUIPMENT".equals(mostCommonType) ? sampleEntry.entityType() : null);
            var meta = display.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(msg.get("inventory.world_chunk_label",
                        "{cx}", String.valueOf(group.cx()),
                        "{cz}", String.valueOf(group.cz())));
                List<String> lore = new ArrayList<>();
                lore.add(msg.get("inventory.chunk_container_count",
                        "{count}", String.valueOf(containerCount)));

                // Show type breakdown
                Map<String, Long> typeBreakdown = new LinkedHashMap<>();
                // Entity equipment is counted per entity type under an "ENTITY_EQUIPMENT:" key.
                // The LinkedHashMap keeps first-seen order, so lore lines follow the scan order.
                for (ContainerEntry ce : group.containers()) {
                    if ("ENTITY_EQUIPMENT".equals(ce.type()) && ce.entityType() != null) {
                        String key = "ENTITY_EQUIPMENT:" + ce.entityType();
                        typeBreakdown.merge(key, 1L, Long::sum);
                    } else {
                        typeBreakdown.merge(ce.type(), 1L, Long::sum);
                    }
                }
                for (var entry : typeBreakdown.entrySet()) {
                    String key = entry.getKey();
                    String displayType;
                    if (key.startsWith("ENTITY_EQUIPMENT:")) {
                        // The prefix is stripped before translating, so "ENTITY_EQUIPMENT:ZOMBIE"
                        // is shown as the translated zombie name.
                        displayType = entityTypeDisplayName(key.substring("ENTITY_EQUIPMENT:".length()));
                    } else {
                        displayType = containerTypeName(key, msg);
                    }
                    lore.add(msg.get("inventory.chunk_lore_line",
                            "{type}", displayType,
                            "{count}", String.valueOf(entry.getValue())));
                }
                lore.add("");
                lore.add(msg.get("inventory.container_click_to_view_list"));
                meta.setLore(lore);
                display.setItemMeta(meta);
            }
            // The slot is mapped to "cx:cz" to record which chunk each icon stands for.
            holder.slotContext.put(slot, group.cx() + ":" + group.cz());
            gui.setItem(slot, display);
        }

        // The toggle is added after the navigation row, so slot 50 holds it rather than a border.
        addContainerListNav(gui, page, totalPages, holder, msg);
        addEntityEquipmentToggle(gui, showEntities, msg);
        p.openInventory(gui);
    }

    /**
     * Opens a single container view showing its contents with a navigation bar.
     */
    public void openContainerView(Player p, String worldName, int cx, int cz, int containerIndex,
                                  int page, ViewCommandHandler.ViewGuiHolder back) {
        // Contents are paged from the viewer's cached entry rather than read from the world, so it
        // shows the state at the time of the last list scan.
        Messages msg = msg();

        // The entry comes from the most recent list view this viewer opened. A missing list or an
        // index outside it gives the expired-data message.
        List<ContainerEntry> containers = containerViewData.get(p.getUniqueId());
        if (containers == null || containerIndex < 0 || containerIndex >= containers.size()) {
            p.sendMessage(msg.get("inventory.data_expired"));
            return;
        }

        // The chunk and world arguments are used only for the context string. The entry itself is
        // found by index alone.
        ContainerEntry entry = containers.get(containerIndex);
        List<ItemStack> items = entry.items();
        int total = items.size();
        // Items are paged in blocks of 45. A 27-slot chest fits on one page.
        int totalPages = Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
        if (page > totalPages) page = totalPages;

        int start = (page - 1) * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, total);

        // This uses the same naming rule as renderContainerList, so the title matches the icon the
        // viewer clicked.
        String typeName = ("ENTITY_EQUIPMENT".equals(entry.type()) && entry.entityType() != null)
                ? entityTypeDisplayName(entry.entityType()) : containerTypeName(entry.type(), msg);
        // The custom-name rules match the list display: an entity's name alone, or a block's name
        // with its type in brackets.
        String titleLabel = (entry.customName() != null && !entry.customName().isEmpty())
                ? ("ENTITY_EQUIPMENT".equals(entry.type()) ? entry.customName() : entry.customName() + " §8[" + typeName + "]")
                : "§8" + typeName;
        String title = buildTitle(titleLabel + " (" + entry.x() + "," + entry.y() + "," + entry.z() + ")", page, totalPages);
        // handleRefresh parses part 4 of this context as the container index and reopens the view
        // from the same cached list.
        ViewCommandHandler.ViewGuiHolder holder = new ViewCommandHandler.ViewGuiHolder(
                ViewCommandHandler.ViewType.CONTAINER_VIEW,
                "view:" + worldName + ":" + cx + ":" + cz + ":" + containerIndex,
                page, totalPages, back);
        // extraData carries the index and the block coordinates, in that order.
        holder.extraData = new int[]{containerIndex, entry.x(), entry.y(), entry.z()};
        Inventory gui = Bukkit.createInventory(holder, GUI_SIZE, title);

        // The slot counter advances even for null or air items, so positions are kept. Item index
        // 47 lands in slot 2 on page 2.
        int slot = 0;
        for (int i = start; i < end; i++) {
            ItemStack item = items.get(i);
            if (item != null && !item.getType().isAir()) {
                holder.cleanItems.put(slot, item.clone());
                ItemStack display = item.clone();
                var meta = display.getItemMeta();
                if (meta != null) {
                    // Existing lore is copied first, then a separator and view details are
                    // appended to the display clone only. cleanItems keeps the unannotated copy.
                    List<String> lore = new ArrayList<>(meta.hasLore() ? meta.getLore() : List.of());
                    lore.add("§8\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
                    lore.add(msg.get("inventory.view_container_label", "{type}", typeName));
                    lore.add(msg.get("inventory.view_coords_label",
                            "{x}", String.valueOf(entry.x()), "{y}", String.valueOf(entry.y()), "{z}", String.valueOf(entry.z())));
                    // The slot label shows the item's index in the whole list, not the GUI slot.
                    // On page 2 the first slot reads as 45.
                    lore.add(msg.get("inventory.view_slot_label", "{slot}", String.valueOf(i)));
                    meta.setLore(lore);
                    display.setItemMeta(meta);
                }
                gui.setItem(slot, display);
            }
            slot++;
        }

        // The container-list navigation is added, plus the teleport pearl at 47.
        addContainerViewNavigation(gui, page, totalPages, holder, entry, msg);
        p.openInventory(gui);
    }

    /**
     * Navigation row for container lists and views.
     */
    private void addContainerListNav(Inventory gui, int page, int totalPages,
                                      ViewCommandHandler.ViewGuiHolder holder, Messages msg) {
        // Layout: 45 previous, 46 back, 48 refresh, 49 page info, 53 next. Slots 47 and 50 are
        // left for the teleport and toggle buttons that some views add.
        ItemStack border = ViewCommandHandler.borderPaneStatic();
        for (int i = 45; i <= 53; i++) gui.setItem(i, border.clone());

        // The back button needs a parent holder. Views opened straight from the command have none,
        // so they show only the border there.
        if (holder.hasBack()) {
            ItemStack backBtn = new ItemStack(Material.BARRIER);
            ItemMeta bm = backBtn.getItemMeta();
            if (bm != null) {
                bm.setDisplayName(msg.get("inventory.nav_back"));
                backBtn.setItemMeta(bm);
            }
            gui.setItem(46, backBtn);
        }

        if (page > 1) {
            ItemStack prev = new ItemStack(Material.ARROW);
            ItemMeta pm = prev.getItemMeta();
            if (pm != null) {
                // The label shows the destination page. On page 3 of 4 this reads "(2/4)".
                pm.setDisplayName(msg.get("inventory.nav_prev_page") + " (" + (page - 1) + "/" + totalPages + ")");
                prev.setItemMeta(pm);
            }
            gui.setItem(45, prev);
        }

        // A single-page list gets neither arrow, because page is 1 and equals totalPages.
        if (page < totalPages) {
            ItemStack next = new ItemStack(Material.ARROW);
            ItemMeta nm = next.getItemMeta();
            if (nm != null) {
                nm.setDisplayName(msg.get("inventory.nav_next_page") + " (" + (page + 1) + "/" + totalPages + ")");
                next.setItemMeta(nm);
            }
            gui.setItem(53, next);
        }

        ItemStack info = new ItemStack(Material.PAPER);
        ItemMeta im = info.getItemMeta();
        if (im != null) {
            // The indicator message receives the current and total page as placeholders.
            im.setDisplayName(msg.get("inventory.nav_page_indicator", "{page}", String.valueOf(page), "{total}", String.valueOf(totalPages)));
            info.setItemMeta(im);
        }
        gui.setItem(49, info);

        ItemStack refreshBtn = new ItemStack(Material.CLOCK);
        ItemMeta rm = refreshBtn.getItemMeta();
        if (rm != null) {
            rm.setDisplayName(msg.get("inventory.nav_refresh"));
            // The refresh lore uses a container-specific key, unlike the player inventory view.
            rm.setLore(List.of(msg.get("inventory.nav_refresh_container_lore")));
            refreshBtn.setItemMeta(rm);
        }
        gui.setItem(48, refreshBtn);
    }

    private void addContainerViewNavigation(Inventory gui, int page, int totalPages,
                                             ViewCommandHandler.ViewGuiHolder holder,
                                             ContainerEntry entry, Messages msg) {
        // The list navigation is built first and the pearl is then placed at 47, a slot that
        // addContainerListNav leaves as a border.
        addContainerListNav(gui, page, totalPages, holder, msg);
        ItemStack tp = new ItemStack(Material.ENDER_PEARL);
        ItemMeta tm = tp.getItemMeta();
        if (tm != null) { tm.setDisplayName(msg.get("inventory.tp_button")); tp.setItemMeta(tm); }
        gui.setItem(47, tp);
    }

    /**
     * Adds a slot-50 toggle button showing entity-equipment visibility state.
     */
    private void addEntityEquipmentToggle(Inventory gui, boolean visible, Messages msg) {
        // The icon reflects the current state: an armor stand when entity equipment is shown, a
        // skeleton skull when it is hidden.
        ItemStack toggle = new ItemStack(visible ? Material.ARMOR_STAND : Material.SKELETON_SKULL);
        ItemMeta tm = toggle.getItemMeta();
        if (tm != null) {
            tm.setDisplayName(visible ? msg.get("inventory.toggle_entity_show") : msg.get("inventory.toggle_entity_hide"));
            tm.setLore(List.of(msg.get("inventory.toggle_entity_lore")));
            toggle.setItemMeta(tm);
        }
        gui.setItem(TOGGLE_SLOT, toggle);
    }

    // ─── Refresh Support ────────────────────────────────────────

    /**
     * Handles a refresh button click in admin view context.
     * Reconstructs the view from holder context and reopens it.
     */
    public boolean handleRefresh(Player p, ViewCommandHandler.ViewGuiHolder holder) {
        // The holder's context string is the only input. An unknown prefix, too few parts or a
        // null context gives false.
        String ctx = holder.context;
        if (ctx == null) return false;

        if (ctx.startsWith("player:")) {
            // The split is limited to three parts, so everything after the second colon is taken
            // as the player name. The current page and back holder are carried over.
            String[] parts = ctx.split(":", 3);
            if (parts.length >= 3) {
                openPlayerInvView(p, parts[2], holder.page, holder.back);
                return true;
            }
        } else if (ctx.startsWith("chunk:")) {
            // The parts are "chunk", world, cx and cz. The integers are parsed straight from the
            // context written by openContainerListView.
            String[] parts = ctx.split(":");
            if (parts.length >= 4) {
                openContainerListView(p, parts[1],
                        Integer.parseInt(parts[2]), Integer.parseInt(parts[3]),
                        holder.page, holder.back);
                return true;
            }
        } else if (ctx.startsWith("world:")) {
            // Six is the length of "world:", so the rest is the world name.
            String worldName = ctx.substring(6);
            openWorldContainerListView(p, worldName, holder.page, holder.back);
            return true;
        } else if (ctx.startsWith("view:")) {
            // The five parts are "view", world, cx, cz and container index. The view is rebuilt
            // from the viewer's current cached list.
            String[] parts = ctx.split(":");
            if (parts.length >= 5) {
                openContainerView(p, parts[1],
                        Integer.parseInt(parts[2]), Integer.parseInt(parts[3]),
                        Integer.parseInt(parts[4]),
                        holder.page, holder.back);
                return true;
            }
        } else if (ctx.startsWith("container:")) {
            // Five parts are needed for world, x, y and z. A world that is no longer loaded makes
            // this branch fall through to false.
            String[] parts = ctx.split(":");
            World world = parts.length >= 5 ? Bukkit.getWorld(parts[1]) : null;
            if (world != null) {
                // The block is read again in the world named in parts[1], where the view was
                // opened, even if the viewer has since moved to another world.
                openContainerDirectView(p, world, Integer.parseInt(parts[2]),
                        Integer.parseInt(parts[3]), Integer.parseInt(parts[4]));
                return true;
            }
        } else if (ctx.startsWith("entity_inv:")) {
            // Entity views are refreshed by UUID. The entity is looked up again and must still
            // exist.
            String uuidStr = ctx.substring("entity_inv:".length());
            refreshEntityInvView(p, uuidStr);
            return true;
        } else if (ctx.startsWith("entity_equip:")) {
            String uuidStr = ctx.substring("entity_equip:".length());
            refreshEntityEquipView(p, uuidStr);
            return true;
        } else if (ctx.startsWith("entity_combined:")) {
            String uuidStr = ctx.substring("entity_combined:".length());
            refreshEntityCombinedView(p, uuidStr);
            return true;
        }
        // This covers the player list's empty context and any context that did not split into
        // enough parts.
        return false;
    }

    // ─── Direct Container View ──────────────────────────────────

    private boolean handleContainer(Player p, String[] args) {
        // The block coordinates are taken from the arguments, and the block is read in the
        // viewer's current world.
        Messages msg = msg();
        // Three coordinates are needed after the subcommand, so fewer than four arguments shows
        // the container usage line.
        if (args.length < 4) { p.sendMessage(msg.get("inventory.usage_container")); return true; }
        try {
            int x = Integer.parseInt(args[1]);
            int y = Integer.parseInt(args[2]);
            int z = Integer.parseInt(args[3]);
            // The viewer's current world is used. The context written by openContainerDirectView
            // records it for later refreshes.
            openContainerDirectView(p, p.getWorld(), x, y, z);
        } catch (NumberFormatException e) {
            // Any coordinate that is not an integer shows the usage line instead of an error.
            p.sendMessage(msg.get("inventory.usage_container"));
        }
        return true;
    }

    /**
     * Opens a direct view of a container at world coordinates.
     */
    public void openContainerDirectView(Player p, World world, int x, int y, int z) {
        // Reads one block's inventory live. The GUI is sized to the inventory plus a navigation
        // row. Blocks without an inventory get a not-found message.
        Messages msg = msg();

        Block block = world.getBlockAt(x, y, z);
        // getState returns a snapshot of the block. Its inventory is read straight away to fill
        // the GUI.
        BlockState state = block.getState();
        if (state instanceof InventoryHolder invHolder) {
            Inventory containerInv;
            // For a chest, getBlockInventory gives only this block's 27 slots, not the combined
            // inventory of a double chest.
            if (state instanceof Chest chest) {
                containerInv = chest.getBlockInventory();
            } else {
                containerInv = invHolder.getInventory();
            }
            int invSize = containerInv.getSize();

            // The size is rounded up to whole rows plus the navigation row, within 1..6. A 5-slot
            // inventory gives 2 rows (18 slots) and 27 gives 4 rows.
            int guiRows = Math.clamp((invSize + 8) / 9 + 1, 1, 6);
            // A 9-slot dispenser gives 2 rows, so 18 slots, with items in 0-8 and navigation in
            // 9-17.
            int guiSize = guiRows * 9;

            // The title is built from the block's material name, so a colored shulker box takes
            // the shared shulker label through containerTypeName.
            String containerName = containerTypeName(state.getType().name(), msg);
            String title = buildTitle("§8" + containerName + " (" + x + "," + y + "," + z + ")", 1, 1);

            // The world name is part of the context, so a refresh reads the same world even if the
            // viewer has moved to another one.
            String context = "container:" + world.getName() + ":" + x + ":" + y + ":" + z;
            ViewCommandHandler.ViewGuiHolder holder = new ViewCommandHandler.ViewGuiHolder(
                    ViewCommandHandler.ViewType.CONTAINER_VIEW, context, 1, 1, null);
            // Index 0 fills the container-index position of extraData, because a direct view has
            // no cached list behind it.
            holder.extraData = new int[]{0, x, y, z};

            Inventory gui = Bukkit.createInventory(holder, guiSize, title);

            ItemStack border = ViewCommandHandler.borderPaneStatic();

            // GUI slot i shows container slot i, so the lore slot label matches the container's
            // own slot number.
            for (int i = 0; i < invSize; i++) {
                ItemStack item = containerInv.getItem(i);
                if (item != null && !item.getType().isAir()) {
                    holder.cleanItems.put(i, item.clone());
                    ItemStack display = item.clone();
                    var meta = display.getItemMeta();
                    if (meta != null) {
                        List<String> lore = new ArrayList<>(meta.hasLore() ? meta.getLore() : List.of());
                        lore.add("§8\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
                        lore.add(msg.get("inventory.view_container_label", "{type}", containerName));
                        lore.add(msg.get("inventory.view_slot_label", "{slot}", String.valueOf(i)));
                        meta.setLore(lore);
                        display.setItemMeta(meta);
                    }
                    gui.setItem(i, display);
                }
            }

            // Slots past the inventory size are bordered. The navigation row below is then
            // overwritten with a fresh border and buttons.
            for (int i = invSize; i < guiSize; i++) gui.setItem(i, border.clone());

            // Navigation row (always last row)
            int navStart = guiSize - 9;
            // The last row starts at guiSize-9. For an 18-slot GUI that is slot 9.
            for (int i = navStart; i < guiSize; i++) gui.setItem(i, border.clone());

            ItemStack refreshBtn = new ItemStack(Material.CLOCK);
            ItemMeta rm = refreshBtn.getItemMeta();
            if (rm != null) {
                rm.setDisplayName(msg.get("inventory.nav_refresh"));
                rm.setLore(List.of(msg.get("inventory.nav_refresh_lore")));
                refreshBtn.setItemMeta(rm);
            }
            gui.setItem(navStart + 3, refreshBtn);  // slot 48 equivalent in 54-slot

            ItemStack info = new ItemStack(Material.PAPER);
            ItemMeta im = info.getItemMeta();
            if (im != null) { im.setDisplayName("§e" + containerName + " §8(1/1)"); info.setItemMeta(im); }
            gui.setItem(navStart + 4, info);        // slot 49

            ItemStack tp = new ItemStack(Material.ENDER_PEARL);
            ItemMeta tm = tp.getItemMeta();
            if (tm != null) { tm.setDisplayName(msg.get("inventory.tp_button")); tp.setItemMeta(tm); }
            gui.setItem(navStart + 2, tp);          // slot 47

            p.openInventory(gui);
            return;
        }

        // Reached only when the block state is not an InventoryHolder, for example air or stone at
        // the given coordinates.
        p.sendMessage(msg.get("inventory.container_not_found", "{x}", String.valueOf(x), "{y}", String.valueOf(y), "{z}", String.valueOf(z)));
    }

    // ─── Entity Inventory ───────────────────────────────────────────

    /**
     * Opens an entity's inventory by entity selector or UUID.
     */
    private boolean handleEntity(Player p, String[] args) {
        // Resolves one entity from a selector or UUID. Players go to the player view; other
        // entities go to the combined, inventory-only or equipment-only view, whichever fits
        // first.
        Messages msg = msg();
        if (args.length < 2) {
            p.sendMessage(msg.get("inventory.usage_entity"));
            return true;
        }

        String selector = args[1];
        // A selector containing spaces arrives split across arguments. Rejoining "@e[type=cow,"
        // and "limit=1]" gives back "@e[type=cow, limit=1]".
        if (args.length > 2 && selector.startsWith("@")) {
            selector = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        }

        List<Entity> entities;
        try {
            // selectEntities throws for input it cannot parse, and the catch then tries the input
            // as a UUID.
            entities = Bukkit.selectEntities(p, selector);
        } catch (Exception selectEx) {
            try {
                UUID uuid = UUID.fromString(selector);
                Entity found = Bukkit.getEntity(uuid);
                // A valid UUID with no loaded entity gives an empty list, which is reported as not
                // found below.
                entities = found != null ? List.of(found) : List.of();
            } catch (IllegalArgumentException uuidEx) {
                p.sendMessage(msg.get("inventory.entity_not_found", "{selector}", selector));
                return true;
            }
        }

        if (entities.isEmpty()) {
            p.sendMessage(msg.get("inventory.entity_not_found", "{selector}", selector));
            return true;
        }

        // Only the first selected entity is opened, even when the selector matched several.
        Entity entity = entities.get(0);
        // Players get the three-page player view rather than an entity view. Their name is passed
        // on and resolved again there.
        if (entity instanceof Player targetPlayer) {
            openPlayerInvView(p, targetPlayer.getName(), 1, null);
            return true;
        }

        // For InventoryHolder + equipment: combined view
        if (entity instanceof InventoryHolder invHolder
                && entity instanceof LivingEntity living
                && living.getEquipment() != null) {
            // Entities with both an inventory and equipment, such as mobs that carry items, get
            // the combined layout.
            openEntityCombinedView(p, living, invHolder);
            return true;
        }

        // This covers holders without equipment, such as storage minecarts or boats.
        if (entity instanceof InventoryHolder invHolder) {
            openEntityInvView(p, entity, invHolder);
            return true;
        }

        // This covers living entities with equipment but no inventory, for example an armor stand.
        if (entity instanceof LivingEntity living && living.getEquipment() != null) {
            openEntityEquipView(p, living);
            return true;
        }

        // The entity's type is named in the message when none of the three views apply.
        p.sendMessage(msg.get("inventory.entity_no_inventory", "{type}", entity.getType().toString()));
        return true;
    }

    /**
     * Opens a GUI showing an entity's inventory contents.
     */
    public void openEntityInvView(Player p, Entity entity, InventoryHolder invHolder) {
        // The entity's inventory is shown in its own slot order, with a navigation row sized to
        // the GUI.
        Messages msg = msg();
        Inventory entityInv = invHolder.getInventory();
        int invSize = entityInv.getSize();

        // One more row than the contents need, for the navigation row.
        int guiRows = Math.clamp((invSize + 8) / 9 + 1, 1, 6);
        // A 15-slot inventory gives (15+8)/9+1 = 3 rows, so 27 slots with navigation at 18-26.
        int guiSize = guiRows * 9;

        // A custom name is preferred. Otherwise the translated entity type name is used.
        String entityName = entity.getCustomName() != null ? entity.getCustomName() : entityTypeDisplayName(entity.getType().name());
        String title = buildTitle("§8" + entityName, 1, 1);

        String context = "entity_inv:" + entity.getUniqueId();
        ViewCommandHandler.ViewGuiHolder holder = new ViewCommandHandler.ViewGuiHolder(
                ViewCommandHandler.ViewType.ENTITY_INV_DIRECT, context, 1, 1, null);
        // Store the entity's block coordinates
        holder.extraData = new int[]{entity.getLocation().getBlockX(), entity.getLocation().getBlockY(), entity.getLocation().getBlockZ()};
        // The GUI size is a multiple of nine between 9 and 54.
        Inventory gui = Bukkit.createInventory(holder, guiSize, title);

        ItemStack border = ViewCommandHandler.borderPaneStatic();
        // GUI slot i shows inventory slot i. Null and air slots stay empty and get no cleanItems
        // entry.
        for (int i = 0; i < invSize; i++) {
            ItemStack item = entityInv.getItem(i);
            if (item != null && !item.getType().isAir()) {
                holder.cleanItems.put(i, item.clone());
                ItemStack display = item.clone();
                var meta = display.getItemMeta();
                    if (meta != null) {
                        List<String> lore = new ArrayList<>(meta.hasLore() ? meta.getLore() : List.of());
                        lore.add("§8\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
                        lore.add(msg.get("inventory.view_slot_label", "{slot}", String.valueOf(i)));
                        meta.setLore(lore);
                        display.setItemMeta(meta);
                    }
                gui.setItem(i, display);
            }
        }
        // Slots past the inventory are bordered before addEntityViewNav redraws the last row.
        for (int i = invSize; i < guiSize; i++) gui.setItem(i, border.clone());

        // Navigation row with refresh and TP
        addEntityViewNav(gui, holder, msg);
        p.openInventory(gui);
    }

    /**
     * Opens a GUI showing an entity's equipment-only layout.
     */
    public void openEntityEquipView(Player p, LivingEntity entity) {
        // Equipment is laid out as on player page 2: helmet 4, chestplate 13, leggings 22, main
        // hand 23, boots 31, offhand 32.
        Messages msg = msg();
        EntityEquipment equip = entity.getEquipment();
        // With no equipment, nothing is opened and no message is sent. Callers check for equipment
        // before calling.
        if (equip == null) {
            return;
        }

        String entityName = entity.getCustomName() != null ? entity.getCustomName() : entityTypeDisplayName(entity.getType().name());
        String title = buildTitle("§8" + entityName, 1, 1);

        String context = "entity_equip:" + entity.getUniqueId();
        ViewCommandHandler.ViewGuiHolder holder = new ViewCommandHandler.ViewGuiHolder(
                ViewCommandHandler.ViewType.ENTITY_EQUIP_DIRECT, context, 1, 1, null);
        // The entity's block coordinates are taken when the view opens. They are not updated as
        // the entity moves.
        holder.extraData = new int[]{entity.getLocation().getBlockX(), entity.getLocation().getBlockY(), entity.getLocation().getBlockZ()};
        Inventory gui = Bukkit.createInventory(holder, GUI_SIZE, title);

        ItemStack border = ViewCommandHandler.borderPaneStatic();
        // The six equipment slots are skipped so the border does not fill them.
        // placeArmorReadonlyItem fills each one with the item or a placeholder.
        for (int i = 0; i < 45; i++) {
            // Only fill unused slots with border
            if (i == 4 || i == 13 || i == 22 || i == 23 || i == 31 || i == 32) continue;
            gui.setItem(i, border.clone());
        }

        // Place equipment items
        placeArmorReadonlyItem(gui, holder, 4, equip.getHelmet(), msg.get("inventory.slot_helmet"));
        // Each call either records the item in cleanItems and shows a clone, or draws a labelled
        // gray placeholder.
        placeArmorReadonlyItem(gui, holder, 13, equip.getChestplate(), msg.get("inventory.slot_chestplate"));
        placeArmorReadonlyItem(gui, holder, 22, equip.getLeggings(), msg.get("inventory.slot_leggings"));
        placeArmorReadonlyItem(gui, holder, 23, equip.getItemInMainHand(), msg.get("inventory.slot_mainhand"));
        placeArmorReadonlyItem(gui, holder, 31, equip.getBoots(), msg.get("inventory.slot_boots"));
        placeArmorReadonlyItem(gui, holder, 32, equip.getItemInOffHand(), msg.get("inventory.slot_offhand"));

        // The navigation row of this 54-slot GUI begins at slot 45.
        addEntityViewNav(gui, holder, msg);
        p.openInventory(gui);
    }

    /**
     * Opens a GUI showing entity equipment (rows 1-4) + inventory (row 5),
     * for entities that have both.
     */
    public void openEntityCombinedView(Player p, LivingEntity entity, InventoryHolder invHolder) {
        // Rows 1-4 hold the equipment layout, row 5 holds the start of the inventory and row 6 is
        // navigation.
        Messages msg = msg();
        // equip is used without a null check here. Both callers check getEquipment before calling.
        EntityEquipment equip = entity.getEquipment();
        Inventory entityInv = invHolder.getInventory();
        int invSize = entityInv.getSize();

        String entityName = entity.getCustomName() != null ? entity.getCustomName() : entityTypeDisplayName(entity.getType().name());
        String title = buildTitle("§8" + entityName, 1, 1);

        String context = "entity_combined:" + entity.getUniqueId();
        ViewCommandHandler.ViewGuiHolder holder = new ViewCommandHandler.ViewGuiHolder(
                ViewCommandHandler.ViewType.ENTITY_COMBINED_DIRECT, context, 1, 1, null);
        holder.extraData = new int[]{entity.getLocation().getBlockX(), entity.getLocation().getBlockY(), entity.getLocation().getBlockZ()};
        Inventory gui = Bukkit.createInventory(holder, GUI_SIZE, title);

        ItemStack border = ViewCommandHandler.borderPaneStatic();

        // Rows 1-4 = equipment, fill with border except equipment slots
        for (int i = 0; i < 36; i++) {
            // Same skip set as the equipment view, limited to the first four rows.
            if (i == 4 || i == 13 || i == 22 || i == 23 || i == 31 || i == 32) continue;
            gui.setItem(i, border.clone());
        }

        // Place equipment in rows 1-4
        placeArmorReadonlyItem(gui, holder, 4, equip.getHelmet(), msg.get("inventory.slot_helmet"));
        placeArmorReadonlyItem(gui, holder, 13, equip.getChestplate(), msg.get("inventory.slot_chestplate"));
        placeArmorReadonlyItem(gui, holder, 22, equip.getLeggings(), msg.get("inventory.slot_leggings"));
        placeArmorReadonlyItem(gui, holder, 23, equip.getItemInMainHand(), msg.get("inventory.slot_mainhand"));
        placeArmorReadonlyItem(gui, holder, 31, equip.getBoots(), msg.get("inventory.slot_boots"));
        placeArmorReadonlyItem(gui, holder, 32, equip.getItemInOffHand(), msg.get("inventory.slot_offhand"));

        // Row 5: inventory contents
        for (int i = 0; i < invSize && (36 + i) < 45; i++) {
            // Only inventory slots 0-8 fit in row 5. Any slots beyond 8 are not shown in this
            // view.
            ItemStack item = entityInv.getItem(i);
            if (item != null && !item.getType().isAir()) {
                // cleanItems is keyed by GUI slot, so inventory slot i is recorded at 36+i.
                holder.cleanItems.put(36 + i, item.clone());
                gui.setItem(36 + i, item.clone());
            }
        }

        // Fill the rest of row 5 with border
        for (int i = 36 + invSize; i < 45; i++) gui.setItem(i, border.clone());

        // The navigation row starts at 45, just below the inventory row.
        addEntityViewNav(gui, holder, msg);
        p.openInventory(gui);
    }

    /**
     * Equipment place helper — shows the item, or a labelled placeholder for an empty slot.
     */
    private void placeArmorReadonlyItem(Inventory gui, ViewCommandHandler.ViewGuiHolder holder,
                                         int slot, ItemStack item, String label) {
        // This is the same as placeArmorItem except that it fetches the empty-slot message itself
        // instead of taking a Messages argument.
        if (item != null && !item.getType().isAir()) {
            holder.cleanItems.put(slot, item.clone());
            gui.setItem(slot, item.clone());
        } else {
            ItemStack placeholder = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
            ItemMeta pm = placeholder.getItemMeta();
            // msg() is called here because the helper has no Messages parameter. The text is the
            // same "<label> <empty>" format.
            if (pm != null) { pm.setDisplayName(label + " " + msg().get("inventory.slot_empty")); placeholder.setItemMeta(pm); }
            gui.setItem(slot, placeholder);
        }
    }

    /**
     * Adds navigation row for entity view GUIs (TP button, refresh).
     * Works for both inventory and equipment views — checks the GUI size to
     * determine navigation offset.
     */
    private void addEntityViewNav(Inventory gui, ViewCommandHandler.ViewGuiHolder holder, Messages msg) {
        // The row offset comes from the GUI's size. A 27-slot GUI gets navigation at 18-26,
        // refresh at 21, info at 22 and teleport at 20.
        int gSize = gui.getSize();
        int navStart = gSize - 9;
        ItemStack border = ViewCommandHandler.borderPaneStatic();
        // Any items in the last row are overwritten, because the row is reset to border before the
        // buttons go in.
        for (int i = navStart; i < gSize; i++) gui.setItem(i, border.clone());

        ItemStack refreshBtn = new ItemStack(Material.CLOCK);
        ItemMeta rm = refreshBtn.getItemMeta();
        if (rm != null) {
            rm.setDisplayName(msg.get("inventory.nav_refresh"));
            rm.setLore(List.of(msg.get("inventory.nav_refresh_lore")));
            refreshBtn.setItemMeta(rm);
        }
        // The +3, +4 and +2 offsets place refresh, info and teleport at 48, 49 and 47 in a 54-slot
        // GUI.
        gui.setItem(navStart + 3, refreshBtn);

        ItemStack info = new ItemStack(Material.PAPER);
        ItemMeta im = info.getItemMeta();
        if (im != null) {
            // The info label uses the equipment page name for every entity view, including
            // inventory-only ones.
            im.setDisplayName("§e" + msg.getRaw("inventory.page_equipment") + " §8(1/1)");
            info.setItemMeta(im);
        }
        gui.setItem(navStart + 4, info);

        ItemStack tp = new ItemStack(Material.ENDER_PEARL);
        ItemMeta tm = tp.getItemMeta();
        if (tm != null) { tm.setDisplayName(msg.get("inventory.tp_button")); tp.setItemMeta(tm); }
        gui.setItem(navStart + 2, tp);
    }

    /**
     * Refresh entity inventory view by UUID.
     */
    private void refreshEntityInvView(Player p, String uuidStr) {
        // An unparsable UUID is ignored with no message. A parsed UUID whose entity is missing
        // gets the "no longer exists" message.
        try {
            UUID uuid = UUID.fromString(uuidStr);
            // getEntity returns null for an entity that is not loaded, which fails the instanceof
            // check and sends the message.
            Entity entity = Bukkit.getEntity(uuid);
            if (entity instanceof InventoryHolder invHolder) {
                openEntityInvView(p, entity, invHolder);
            } else {
                p.sendMessage(msg().get("general.item_no_longer_exists"));
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Refresh entity equipment view by UUID.
     */
    private void refreshEntityEquipView(Player p, String uuidStr) {
        try {
            UUID uuid = UUID.fromString(uuidStr);
            Entity entity = Bukkit.getEntity(uuid);
            // Equipment is checked again because the entity may have changed since the view
            // opened.
            if (entity instanceof LivingEntity living && living.getEquipment() != null) {
                openEntityEquipView(p, living);
            } else {
                p.sendMessage(msg().get("general.item_no_longer_exists"));
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Refresh entity combined (equipment + inventory) view by UUID.
     */
    private void refreshEntityCombinedView(Player p, String uuidStr) {
        try {
            UUID uuid = UUID.fromString(uuidStr);
            Entity entity = Bukkit.getEntity(uuid);
            // All three conditions that handleEntity used to pick the combined view are checked
            // again.
            if (entity instanceof LivingEntity living
                    && entity instanceof InventoryHolder invHolder
                    && living.getEquipment() != null) {
                openEntityCombinedView(p, living, invHolder);
            } else {
                p.sendMessage(msg().get("general.item_no_longer_exists"));
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    // ─── Entity Helpers ──────────────────────────────────────────────

    /**
     * Returns an ItemStack suitable as a display icon for a container type.
     */
    static ItemStack containerIconItem(String type, String entityType) {
        // Entity equipment → use entity head icon
        if ("ENTITY_EQUIPMENT".equals(type) && entityType != null) {
            // An entity equipment entry with a known entity type is shown as that entity's head.
            // Without a type it falls through to the switch below.
            return entityHeadItem(entityType);
        }
        // Known container type names map to their item material. A trapped chest shares the plain
        // chest icon.
        Material mat = switch (type) {
            case "CHEST", "TRAPPED_CHEST" -> Material.CHEST;
            case "BARREL" -> Material.BARREL;
            case "DISPENSER" -> Material.DISPENSER;
            case "DROPPER" -> Material.DROPPER;
            case "HOPPER" -> Material.HOPPER;
            case "FURNACE" -> Material.FURNACE;
            case "BLAST_FURNACE" -> Material.BLAST_FURNACE;
            case "SMOKER" -> Material.SMOKER;
            case "BREWING_STAND" -> Material.BREWING_STAND;
            case "SHULKER_BOX" -> Material.SHULKER_BOX;
            case "LECTERN" -> Material.LECTERN;
            case "CHISELED_BOOKSHELF" -> Material.CHISELED_BOOKSHELF;
            case "DECORATED_POT" -> Material.DECORATED_POT;
            case "CRAFTER" -> Material.CRAFTER;
            case "ITEM_FRAME" -> Material.ITEM_FRAME;
            case "ARMOR_STAND" -> Material.ARMOR_STAND;
            // Minecart containers are named by entity type here, so they need an explicit mapping
            // to their item form.
            case "MINECART_CHEST" -> Material.CHEST_MINECART;
            case "MINECART_HOPPER" -> Material.HOPPER_MINECART;
            // Any chest boat is shown with the oak chest boat item.
            case "CHEST_BOAT" -> Material.OAK_CHEST_BOAT;
            default -> {
                // getMaterial needs the exact enum name, and materials that are not items cannot
                // be shown in a GUI. For example "RED_SHULKER_BOX" resolves here, while unknown
                // names become a chest.
                Material matched = Material.getMaterial(type);
                yield matched != null && matched.isItem() ? matched : Material.CHEST;
            }
        };
        return new ItemStack(mat);
    }

    /**
     * Returns a head ItemStack representing the given entity type.
     * Vanilla skull materials exist only for a few entities; others use MHF
     * player heads, custom textures, or a generic head.
     */
    static ItemStack entityHeadItem(String entityType) {
        // Entities with native skull materials
        Material nativeSkull = switch (entityType.toUpperCase()) {
            // The type is upper-cased, so "skeleton" and "SKELETON" match alike. Strays and bogged
            // share the skeleton skull.
            case "SKELETON" -> Material.SKELETON_SKULL;
            case "STRAY", "BOGGED" -> Material.SKELETON_SKULL;
            case "WITHER_SKELETON" -> Material.WITHER_SKELETON_SKULL;
            // The wither has no head item of its own here and uses the wither skeleton skull.
            case "WITHER" -> Material.WITHER_SKELETON_SKULL;
            case "ZOMBIE" -> Material.ZOMBIE_HEAD;
            case "CREEPER" -> Material.CREEPER_HEAD;
            case "PIGLIN", "PIGLIN_BRUTE" -> Material.PIGLIN_HEAD;
            case "ENDER_DRAGON" -> Material.DRAGON_HEAD;
            case "PLAYER" -> Material.PLAYER_HEAD;
            default -> null;
        };
        // A head material from the switch is returned directly. Later lookups run only for other
        // types.
        if (nativeSkull != null) {
            return new ItemStack(nativeSkull);
        }

        // Entities with a known MHF player head
        String mhfName = getMhfName(entityType);
        if (mhfName != null) {
            return createMhfHead(mhfName);
        }

        // Custom entities with registered texture data
        String texture = getCustomEntityTexture(entityType);
        // A texture is used only when the map holds a non-empty value for the upper-cased type.
        if (texture != null) {
            return createTexturedHead(entityType, texture);
        }

        // Fallback: zombie head for zombie-like entities, player head otherwise
        boolean isZombieLike = entityType.toUpperCase().matches("HUSK|DROWNED|ZOMBIE_VILLAGER|ZOMBIFIED_PIGLIN|ZOGLIN|ZOMBIE_HORSE");
        // String.matches needs the whole name to match. ZOGLIN and ZOMBIE_HORSE reach this point,
        // while HUSK and DROWNED return earlier through their named heads.
        return new ItemStack(isZombieLike ? Material.ZOMBIE_HEAD : Material.PLAYER_HEAD);
    }

    /**
     * Creates a player head with the texture of an MHF (Minecraft Heads Foundation)
     * custom player, identified by username.
     */
    private static ItemStack createMhfHead(String mhfName) {
        // The head's owner is set from the offline player with this name, so its look comes from
        // that account's skin.
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        if (head.getItemMeta() instanceof SkullMeta skull) {
            // The meta is changed only when it is a SkullMeta. Otherwise a plain player head is
            // returned.
            skull.setOwningPlayer(Bukkit.getOfflinePlayer(mhfName));
            head.setItemMeta(skull);
        }
        return head;
    }

    private static String getMhfName(String entityType) {
        // Types are upper-cased, so lookups ignore case. Both the old and the current mooshroom
        // names are mapped.
        return switch (entityType.toUpperCase()) {
            case "CHICKEN" -> "MHF_Chicken";
            case "COW" -> "MHF_Cow";
            case "PIG" -> "MHF_Pig";
            case "SHEEP" -> "MHF_Sheep";
            case "BLAZE" -> "MHF_Blaze";
            case "CAVE_SPIDER" -> "MHF_CaveSpider";
            case "ENDERMAN" -> "MHF_Enderman";
            case "GHAST" -> "MHF_Ghast";
            case "IRON_GOLEM" -> "MHF_Golem";
            case "MAGMA_CUBE" -> "MHF_LavaSlime";
            case "MUSHROOM_COW", "MOOSHROOM" -> "MHF_MushroomCow";
            case "OCELOT" -> "MHF_Ocelot";
            case "SLIME" -> "MHF_Slime";
            case "SPIDER" -> "MHF_Spider";
            case "SQUID" -> "MHF_Squid";
            case "VILLAGER" -> "MHF_Villager";
            case "WITCH" -> "MHF_Witch";
            case "WOLF" -> "MHF_Wolf";
            case "RABBIT" -> "MHF_Rabbit";
            case "HORSE" -> "SampleHeadUser";
            case "ZOMBIFIED_PIGLIN" -> "MHF_PigZombie";
            case "DROWNED", "HUSK" -> "MHF_Zombie";
            case "ZOMBIE_VILLAGER" -> "MHF_Villager";
            default -> null;
        };
    }

    // ─── Custom Entity Texture Map ──────────────────────────────
    // Base64-encoded texture data keyed by entity type; currently empty.

    private static final Map<String, String> CUSTOM_ENTITY_TEXTURES = new HashMap<>();

    private static String getCustomEntityTexture(String entityType) {
        // Keys are matched in upper case. An absent or empty value returns null, so entityHeadItem
        // moves on to its fallback.
        String texture = CUSTOM_ENTITY_TEXTURES.get(entityType.toUpperCase());
        return (texture != null && !texture.isEmpty()) ? texture : null;
    }

    /**
     * Creates a player head with custom texture, using Bukkit's public API
     * with a deterministic UUID derived from the entity type.
     */
    private static ItemStack createTexturedHead(String entityType, String base64Texture) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        if (head.getItemMeta() instanceof SkullMeta skull) {
            // nameUUIDFromBytes is deterministic, so the same entity type always gets the same
            // profile UUID.
            UUID uuid = UUID.nameUUIDFromBytes(
                entityType.getBytes(StandardCharsets.UTF_8)
            );
            // The profile is created with no name. The head's look comes from the texture property
            // set next.
            PlayerProfile profile = Bukkit.createProfile(uuid, null);
            // The property is added without a signature.
            profile.setProperty(new ProfileProperty("textures", base64Texture, null));
            skull.setPlayerProfile(profile);
            head.setItemMeta(skull);
        }
        return head;
    }

    static String containerTypeName(String type, Messages msg) {
        // The message key is built from the raw type, for example
        // "inventory.container_type_BARREL".
        String key = "inventory.container_type_" + type;
        String translated = msg.getRaw(key);
        // A value starting with "<<" is treated as a missing key.
        if (translated.startsWith("<<")) {
            // Missing key — fall back to parent type for shulker_box dyed colors
            if (type.endsWith("_SHULKER_BOX") && !type.equals("SHULKER_BOX")) {
                // Colored shulker boxes share one label. "RED_SHULKER_BOX" falls back to the
                // SHULKER_BOX key, and plain SHULKER_BOX is excluded so this recursion stops.
                return containerTypeName("SHULKER_BOX", msg);
            }
            // With no translation the raw type name is shown, for example "BARREL".
            return type;
        }
        return translated;
    }

    /**
     * Locale used for entity display names (always zh_cn).
     */
    private static final Locale LOCALE_ZH_CN = Locale.forLanguageTag("zh-CN");

    /**
     * Translates Minecraft entity type enum name to zh_cn display name
     * using Adventure translatable components.
     */
    static String entityTypeDisplayName(String entityType) {
        try {
            // valueOf needs the exact enum constant. An unknown or lower-case name throws and is
            // formatted in the catch instead.
            EntityType type = EntityType.valueOf(entityType);
            // The entity type's translation key is turned into a translatable component so the
            // global translator can render it.
            var translatable = Component.translatable(type.translationKey());
            // Rendering uses the fixed locale field rather than the viewer's own locale.
            var translated = GlobalTranslator.render(translatable, LOCALE_ZH_CN);
            String result = PlainTextComponentSerializer.plainText().serialize(translated);
            // An unchanged key means no translation was registered, so the title-cased type name
            // is returned instead.
            if (!result.equals(type.translationKey())) {
                return result;
            }
            // Fallback: capitalize + spaces (English names)
            return formatEntityTypeName(entityType);
        } catch (IllegalArgumentException e) {
            return formatEntityTypeName(entityType);
        }
    }

    /**
     * Formats an ENTITY_TYPE_NAME (e.g. "GHAST") into title-case (e.g., "Ghast").
     */
    private static String formatEntityTypeName(String entityType) {
        // "CAVE_SPIDER" becomes "cave" and "spider" and then "Cave Spider".
        String[] words = entityType.toLowerCase(Locale.ENGLISH).split("_");
        StringBuilder sb = new StringBuilder();
        for (String word : words) {
            // A space goes before every word after the first, even an empty one, so "A__B" becomes
            // "A  B".
            if (!sb.isEmpty()) sb.append(' ');
            // Empty words, from leading or doubled underscores, add no letters.
            if (!word.isEmpty()) {
                sb.append(Character.toUpperCase(word.charAt(0)));
                sb.append(word.substring(1));
            }
        }
        return sb.toString();
    }

    private String buildTitle(String prefix, int page, int totalPages) {
        // Titles are built by ViewCommandHandler's shared helper, which receives the prefix
        // together with the page and total.
        return ViewCommandHandler.buildTitleStatic(prefix, page, totalPages);
    }

    private boolean hasAccess(CommandSender sender) {
        // Every subcommand here requires this one permission. It is checked before anything else
        // in handle.
        return sender.hasPermission("solviria.report");
    }

}
