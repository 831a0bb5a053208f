/*
 * Handles the editinv subcommand, which lets a sender with the solviria.admin permission view and
 * edit another player's inventory, a block container, or an entity's inventory and equipment.
 * Player and entity targets are shown as copies in a chest GUI whose EditInvHolder records the
 * target, page, held slot and inventory size. syncGuiToTarget later writes the GUI's content cells
 * back to the live target by reading that holder, so the holder must stay attached to the GUI from
 * opening until syncing. Containers are opened directly, so they need no copy or sync step. The
 * shared navigation row and handleRefresh rebuild a view from the target's current state on the
 * stored page.
 */
package com.solviria.command;

import com.solviria.SolviRia;
import com.solviria.config.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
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
 * 库存编辑 —— 通过 editinv player/container/entity 查看和编辑玩家/容器/实体库存
 * <p>
 * - 自定义 InventoryHolder 用于识别编辑器 GUI
 * - 将编辑器 GUI 中的修改同步到玩家/实体
 * - 支持翻页（背包/装备/末影箱）
 * - 边框填充分割行
 */
public class EditInventoryCommandHandler implements SubCommandHandler {

    final SolviRia plugin;
    /**
     * Six rows of nine slots; in every fixed-size view the last row (45 to 53) is kept for
     * navigation or border.
     */
    private static final int GUI_SIZE = 54;
    /**
     * Content slots per list page, leaving the bottom row free; 50 online players give (50 + 44) /
     * 45 = 2 pages.
     */
    private static final int PAGE_SIZE = 45; // 5 行

    /** 编辑器 holder 类型 */
    public enum EditInvType { PLAYER_INV, PLAYER_LIST, ENTITY_INV, ENTITY_EQUIP, ENTITY_COMBINED }

    /**
     * 自定义 InventoryHolder —— 存储编辑上下文
     *
     * @param type         编辑类型
     * @param targetUuid   目标 UUID（玩家列表时为编辑者 UUID）
     * @param targetName   目标名称（玩家名 / 实体名）
     * @param page         当前页码（1-based）
     * @param totalPages   总页数
     * @param editorUuid   编辑者 UUID
     * @param entityInvSize 实体库存大小（仅 ENTITY_INV / ENTITY_COMBINED 用）
     * @param heldSlot     打开时目标手持的快捷栏槽位（仅 PLAYER_INV 用）
     */
    public record EditInvHolder(
            EditInvType type,
            UUID targetUuid,
            String targetName,
            int page,
            int totalPages,
            UUID editorUuid,
            int entityInvSize,
            int heldSlot
    ) implements InventoryHolder {
        /**
         * Returns null because the GUI is created by Bukkit.createInventory with this holder, and
         * the holder keeps no reference back to it; the record only carries typed context that can
         * be matched with instanceof on an open inventory.
         */
        @Override
        public Inventory getInventory() {
            return null; // 手动管理 GUI
        }
    }

    public EditInventoryCommandHandler(SolviRia plugin) {
        this.plugin = plugin;
    }

    /**
     * Looked up on each call rather than cached, so the handler always uses whatever Messages
     * instance the plugin currently returns.
     */
    private Messages msg() {
        return plugin.getMessages();
    }

    /**
     * Every path returns true, so the command framework never treats the input as failed. The
     * permission check runs before the player-only check, so a console without the permission gets
     * the no-permission message.
     */
    @Override
    public boolean handle(CommandSender sender, String[] args) {
        Messages msg = msg();
        if (!hasAccess(sender)) {
            sender.sendMessage(msg.get("editinv.no_perm"));
            return true;
        }
        if (!(sender instanceof Player p)) {
            sender.sendMessage(msg.get("editinv.player_only"));
            return true;
        }

        // 无参数 — 显示用法
        if (args.length < 1) {
            sendUsage(p, msg);
            return true;
        }

        // The subcommand word is lowercased, so "Player" or "PLAYER" dispatch the same as
        // "player"; any other word shows all three usage lines.
        return switch (args[0].toLowerCase()) {
            case "player"    -> handlePlayer(p, args);
            case "container" -> handleContainer(p, args);
            case "entity"    -> handleEntity(p, args);
            default          -> { sendUsage(p, msg); yield true; }
        };
    }

    private void sendUsage(Player p, Messages msg) {
        p.sendMessage(msg.get("editinv.usage_player"));
        p.sendMessage(msg.get("editinv.usage_container"));
        p.sendMessage(msg.get("editinv.usage_entity"));
    }

    // ============ 编辑玩家背包（翻页） ============

    private boolean handlePlayer(Player p, String[] args) {
        Messages msg = msg();
        // With no name the online list opens at page 1 instead of an error, so "editinv player"
        // alone works as a browsing entry point.
        if (args.length < 2) {
            openPlayerListGui(p, 1);
            return true;
        }
        String name = args[1];
        // Only online players can be edited; the offline lookup below only decides which error
        // message is sent.
        Player target = resolveExactPlayer(name);
        if (target == null) {
            OfflinePlayer offline = plugin.getServer().getOfflinePlayer(name);
            // A name the server has seen before gets the offline message. An unknown name, or one
            // with no stored name, gets the not-found message.
            if (offline != null && offline.getName() != null && offline.hasPlayedBefore()) {
                p.sendMessage(msg.get("editinv.player_offline", "{player}", offline.getName()));
            } else {
                p.sendMessage(msg.get("editinv.player_not_found", "{player}", name));
            }
            return true;
        }
        openEditablePlayerInv(p, target, 1);
        return true;
    }

    /** 打开在线玩家列表 GUI（点击头颅进入编辑） */
    public void openPlayerListGui(Player p, int page) {
        Messages msg = msg();
        List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
        int total = online.size();
        // Ceiling division with a floor of one page, so an empty server still shows page 1 of 1. A
        // requested page above the last is pulled down to the last page, which keeps refresh
        // working after players leave.
        int totalPages = Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
        if (page > totalPages) page = totalPages;
        // startIdx and endIdx bound the slice of the online list shown on this page; for 100
        // players, page 3 gives 90 to 100, placed in slots 0 to 9.
        int startIdx = (page - 1) * PAGE_SIZE;
        int endIdx = Math.min(startIdx + PAGE_SIZE, total);

        String title = buildTitleRaw("§8" + msg.getRaw("editinv.player_list_title") + " [" + page + "/" + totalPages + "]");
        // 使用自定义 holder 的 PLAYER_LIST 类型
        EditInvHolder holder = new EditInvHolder(EditInvType.PLAYER_LIST,
                p.getUniqueId(), "", page, totalPages, p.getUniqueId(), 0, 0);
        // The holder records the page so that a refresh reopens the same page; the name and sizes
        // are empty or zero because list views are never synced.
        Inventory gui = Bukkit.createInventory(holder, GUI_SIZE, title);

        for (int i = startIdx; i < endIdx; i++) {
            Player target = online.get(i);
            // The slot is the offset within the page, so every page starts filling at slot 0.
            int slot = i - startIdx;
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            ItemMeta meta = head.getItemMeta();
            // Name and lore are set only when the meta is a SkullMeta; otherwise a plain head is
            // still placed in the slot.
            if (meta instanceof SkullMeta skull) {
                skull.setOwningPlayer(target);
                skull.setDisplayName("§e" + target.getName());
                List<String> lore = new ArrayList<>();
                lore.add("§7世界: §f" + target.getWorld().getName());
                lore.add("§7血量: §c" + String.format("%.1f", target.getHealth()) + " ❤");
                lore.add("");
                lore.add(msg.get("editinv.player_list_click_hint"));
                skull.setLore(lore);
                head.setItemMeta(skull);
            }
            gui.setItem(slot, head);
        }

        // 底部导航（翻页 + 刷新）
        addInventoryNav(gui, page, totalPages, null, page > 1, false, true);
        // The nav call above passes no next label, so the generic next-page text is used.
        // isListView is true, so the indicator shows a generic page X of Y instead of the
        // inventory page names.
        p.openInventory(gui);
    }

    /**
     * 构建可编辑的玩家背包 GUI（3 页：背包/装备/末影箱）
     */
    public void openEditablePlayerInv(Player editor, Player target, int page) {
        Messages msg = msg();
        // Pages are fixed: 1 is hotbar and backpack, 2 is armour and hands, 3 is the ender chest.
        // Out-of-range requests are clamped, so page 0 opens page 1 and page 5 opens page 3.
        final int totalPages = 3;
        if (page < 1) page = 1;
        if (page > totalPages) page = totalPages;

        String titleBase = msg.get("editinv.editing_player_title", "{player}", target.getName());
        // Every page's holder carries the held slot, but only page 2 and its sync read it.
        EditInvHolder holder = new EditInvHolder(EditInvType.PLAYER_INV,
                target.getUniqueId(), target.getName(), page, totalPages, editor.getUniqueId(), 0,
                target.getInventory().getHeldItemSlot());

        ItemStack border = borderPane();
        Inventory gui;

        // On page 1, GUI slot numbers equal PlayerInventory slot numbers (0 to 35). On page 3 they
        // equal ender chest slots (0 to 26). This lets syncPlayerPage copy index for index.
        if (page == 1) {
            String title = buildTitle("§8" + titleBase, page, totalPages);
            gui = Bukkit.createInventory(holder, GUI_SIZE, title);
            PlayerInventory inv = target.getInventory();
            // 物品栏 0-8
            for (int i = 0; i < 9; i++) {
                ItemStack item = inv.getItem(i);
                // Items are cloned, so the GUI never shares ItemStack objects with the target;
                // changes reach the target only through syncPlayerPage.
                if (item != null && !item.getType().isAir()) gui.setItem(i, item.clone());
            }
            // 背包 9-35
            for (int i = 9; i < 36; i++) {
                ItemStack item = inv.getItem(i);
                if (item != null && !item.getType().isAir()) gui.setItem(i, item.clone());
            }
            // 行5 全边框
            for (int i = 36; i <= 44; i++) gui.setItem(i, border.clone());
            // Page 1 has no previous button, and its next button leads to the equipment page.
            addInventoryNav(gui, page, totalPages, "装备▶", false, false, false);
        } else if (page == 2) {
            String title = buildTitle("§8" + titleBase, page, totalPages);
            gui = Bukkit.createInventory(holder, GUI_SIZE, title);
            // 行1-5 填充边框，中央保留装备槽
            for (int i = 0; i < 45; i++) {
                // These six cells form the equipment layout shared with the entity views: helmet
                // 4, chestplate 13, leggings 22, main hand 23, boots 31, off hand 32. The sync
                // methods read the same indices.
                if (i == 4 || i == 13 || i == 22 || i == 23 || i == 31 || i == 32) continue;
                gui.setItem(i, border.clone());
            }
            PlayerInventory inv = target.getInventory();
            setEquipItem(gui, 4, inv.getHelmet());
            setEquipItem(gui, 13, inv.getChestplate());
            setEquipItem(gui, 22, inv.getLeggings());
            // The main hand is read from the hotbar slot held at open time, kept in the holder.
            setEquipItem(gui, 23, inv.getItem(holder.heldSlot()));
            setEquipItem(gui, 31, inv.getBoots());
            setEquipItem(gui, 32, inv.getItemInOffHand());
            // Page 2 gets both a back arrow, labelled for the backpack, and a next arrow to the
            // ender chest.
            addInventoryNav(gui, page, totalPages, "末影箱▶", true, false, false);
        } else {
            String title = buildTitle("§8" + titleBase, page, totalPages);
            gui = Bukkit.createInventory(holder, GUI_SIZE, title);
            // 行1-3 末影箱 0-26
            for (int i = 0; i < 27; i++) {
                // Only the first 27 ender chest slots are read, matching the 27 cells written back
                // for page 3.
                ItemStack item = target.getEnderChest().getItem(i);
                if (item != null && !item.getType().isAir()) gui.setItem(i, item.clone());
            }
            // Rows 4 and 5 (27 to 44) are border, so the three ender chest rows are the only
            // editable area.
            for (int i = 27; i <= 44; i++) gui.setItem(i, border.clone());
            // Page 3 is the last page, so no next arrow is added even though no next label is
            // given.
            addInventoryNav(gui, page, totalPages, null, true, false, false);
        }

        editor.openInventory(gui);
    }

    /**
     * An empty or air item leaves the cell empty instead of placing an air stack; a sync then
     * reads null for that cell and writes null back.
     */
    private static void setEquipItem(Inventory gui, int slot, @org.jetbrains.annotations.Nullable ItemStack item) {
        if (item != null && !item.getType().isAir()) gui.setItem(slot, item.clone());
    }

    // ============ 编辑容器 ============

    private boolean handleContainer(Player p, String[] args) {
        Messages msg = msg();
        // Needs x, y and z after the subcommand word; any non-integer coordinate reaches the usage
        // message through the catch below.
        if (args.length < 4) {
            p.sendMessage(msg.get("editinv.usage_container"));
            return true;
        }
        try {
            int x = Integer.parseInt(args[1]);
            int y = Integer.parseInt(args[2]);
            int z = Integer.parseInt(args[3]);
            // Coordinates are taken in the sender's current world; the command gives no way to
            // pick another world.
            World world = p.getWorld();
            Block block = world.getBlockAt(x, y, z);
            BlockState state = block.getState();
            // Any block state that holds an inventory qualifies, such as a chest, barrel, furnace
            // or hopper.
            if (state instanceof InventoryHolder invHolder) {
                // Chest 只取该方块自身的库存（大箱子时仅为其中一半）
                Inventory inv;
                if (state instanceof Chest chest) {
                    inv = chest.getBlockInventory();
                } else {
                    inv = invHolder.getInventory();
                }
                // 直接打开容器的库存 — 修改即时生效
                p.openInventory(inv);
            } else {
                // Blocks without an inventory, including air, get the not-found message with the
                // three coordinates filled in.
                p.sendMessage(msg.get("editinv.container_not_found",
                        "{x}", String.valueOf(x), "{y}", String.valueOf(y), "{z}", String.valueOf(z)));
            }
        } catch (NumberFormatException e) {
            p.sendMessage(msg.get("editinv.usage_container"));
        }
        return true;
    }

    // ============ 编辑实体 ============

    private boolean handleEntity(Player p, String[] args) {
        Messages msg = msg();
        if (args.length < 2) {
            p.sendMessage(msg.get("editinv.usage_entity"));
            return true;
        }
        String selector = args[1];
        // 支持后续空格拼接的 target selector（如 "@e[type=villager]"）
        if (args.length > 2 && selector.startsWith("@")) {
            // Rejoining happens only when the first word starts with @; a plain name or UUID keeps
            // only args[1], and any further words are ignored.
            selector = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        }
        List<Entity> entities;
        try {
            // A string the selector parser rejects is retried as a UUID. If it does not parse as a
            // UUID either, the entity is reported as not found.
            entities = Bukkit.selectEntities(p, selector);
        } catch (Exception selectEx) {
            try {
                UUID uuid = UUID.fromString(selector);
                Entity found = Bukkit.getEntity(uuid);
                // A valid UUID with no matching loaded entity gives an empty list, which the empty
                // check below reports.
                entities = found != null ? List.of(found) : List.of();
            } catch (IllegalArgumentException uuidEx) {
                p.sendMessage(msg.get("editinv.entity_not_found", "{selector}", selector));
                return true;
            }
        }
        if (entities.isEmpty()) {
            p.sendMessage(msg.get("editinv.entity_not_found", "{selector}", selector));
            return true;
        }
        // Only the first matched entity is edited; any other entities from a multi-match selector
        // are ignored.
        Entity entity = entities.get(0);

        // 玩家实体: 转到玩家编辑流程
        if (entity instanceof Player targetPlayer) {
            // Players go to the three-page player editor instead of an entity view, so their
            // backpack and ender chest are reachable too.
            openEditablePlayerInv(p, targetPlayer, 1);
            return true;
        }

        // 优先检查有装备+库存的实体（使用合并GUI一次性编辑）
        if (entity instanceof InventoryHolder invHolder && entity instanceof LivingEntity living &&
                living.getEquipment() != null) {
            // The combined view is checked first, so an entity that is both a holder and a living
            // entity with equipment never reaches the two single views below.
            openEditableEntityCombinedInv(p, living, invHolder);
            return true;
        }

        // 有库存的实体 (纯库存,无装备)
        if (entity instanceof InventoryHolder invHolder) {
            // Reached by holders that are not living entities, or whose equipment is null.
            openEditableEntityInv(p, entity, invHolder);
            return true;
        }

        // 仅装备槽
        if (entity instanceof LivingEntity living && living.getEquipment() != null) {
            openEditableEntityEquipInv(p, living);
            return true;
        }

        // Entities with neither an inventory nor equipment get a message showing their type name.
        p.sendMessage(msg.get("editinv.entity_no_inventory", "{type}", entity.getType().toString()));
        return true;
    }

    /** 打开可编辑的实体库存 GUI */
    public void openEditableEntityInv(Player editor, Entity entity, InventoryHolder invHolder) {
        Messages msg = msg();
        Inventory entityInv = invHolder.getInventory();
        int invSize = entityInv.getSize();
        // Rows equal ceil(invSize / 9) plus the navigation row that the listener keeps locked,
        // clamped to 1 through 6. For example, invSize 15 gives 3 rows (27 slots), with 15 to 26
        // bordered; invSize 0 gives one all-border row.
        int guiRows = Math.clamp((invSize + 8) / 9 + 1, 1, 6);
        int guiSize = guiRows * 9;

        // The custom name is used if set, otherwise the entity type constant name.
        String entityName = entity.getCustomName() != null ? entity.getCustomName() : entity.getType().toString();
        // Names longer than 16 characters are cut to 15 plus an ellipsis, so a 20-character name
        // becomes 16 characters in the title; the holder keeps the full name.
        String title = buildTitleRaw("§8" + msg.get("editinv.editing_entity_title", "{name}",
                entityName.length() > 16 ? entityName.substring(0, 15) + "…" : entityName));

        // invSize is stored so that syncEntityInv copies back the slots that existed when the view
        // opened.
        EditInvHolder holder = new EditInvHolder(EditInvType.ENTITY_INV,
                entity.getUniqueId(), entityName, 1, 1, editor.getUniqueId(), invSize, 0);
        Inventory gui = Bukkit.createInventory(holder, guiSize, title);
        ItemStack border = borderPane();

        // 填充实体物品
        for (int i = 0; i < invSize; i++) {
            ItemStack item = entityInv.getItem(i);
            if (item != null && !item.getType().isAir()) gui.setItem(i, item.clone());
        }
        // 边框填充
        for (int i = invSize; i < guiSize; i++) gui.setItem(i, border.clone());

        // 记录编辑者与实体的映射
        editingEntityId.put(editor.getUniqueId(), entity.getUniqueId());

        editor.openInventory(gui);
    }

    /** 打开可编辑的生物装备 GUI */
    public void openEditableEntityEquipInv(Player editor, LivingEntity entity) {
        Messages msg = msg();
        EntityEquipment equip = entity.getEquipment();
        // Returns without opening anything if the entity has no equipment; both callers check this
        // before calling.
        if (equip == null) return;

        String entityName = entity.getCustomName() != null ? entity.getCustomName() : entity.getType().toString();
        String title = buildTitleRaw("§8" + msg.get("editinv.editing_entity_title", "{name}",
                entityName.length() > 16 ? entityName.substring(0, 15) + "…" : entityName));

        EditInvHolder holder = new EditInvHolder(EditInvType.ENTITY_EQUIP,
                entity.getUniqueId(), entityName, 1, 1, editor.getUniqueId(), 0, 0);
        Inventory gui = Bukkit.createInventory(holder, GUI_SIZE, title);
        ItemStack border = borderPane();

        // 填充边框，中央保留装备槽
        for (int i = 0; i < 45; i++) {
            // The same six equipment cells as the player equipment page, so the same indices are
            // synced back.
            if (i == 4 || i == 13 || i == 22 || i == 23 || i == 31 || i == 32) continue;
            gui.setItem(i, border.clone());
        }
        // 装备槽
        setEquipItem(gui, 4, equip.getHelmet());           // 头盔 @ (4,0)
        setEquipItem(gui, 13, equip.getChestplate());       // 胸甲 @ (4,1)
        setEquipItem(gui, 22, equip.getLeggings());         // 护腿 @ (4,2)
        setEquipItem(gui, 23, equip.getItemInMainHand());   // 主手 @ (5,2)
        setEquipItem(gui, 31, equip.getBoots());            // 鞋子 @ (4,3)
        setEquipItem(gui, 32, equip.getItemInOffHand());    // 副手 @ (5,3)

        // 底部标签
        for (int i = 45; i <= 53; i++) gui.setItem(i, border.clone());

        // 实体名称标签
        ItemStack info = new ItemStack(Material.PAPER);
        ItemMeta im = info.getItemMeta();
        if (im != null) {
            im.setDisplayName("§e" + entityName);
            im.setLore(List.of("§7实体装备编辑"));
            info.setItemMeta(im);
        }
        // The info paper and the refresh clock sit in the middle of the bottom row; there are no
        // page arrows because this view has a single page.
        gui.setItem(49, info);

        // 刷新按钮
        ItemStack refreshBtn = new ItemStack(Material.CLOCK);
        ItemMeta rm = refreshBtn.getItemMeta();
        if (rm != null) {
            rm.setDisplayName(msg.get("inventory.nav_refresh"));
            refreshBtn.setItemMeta(rm);
        }
        gui.setItem(48, refreshBtn);

        // Each open overwrites the editor's previous entry, so the map holds only the last entity
        // each editor opened.
        editingEntityId.put(editor.getUniqueId(), entity.getUniqueId());
        editor.openInventory(gui);
    }

    /** 打开可编辑的合并 GUI — 装备槽 + 物品栏槽一体式（适用于有装备+库存的实体） */
    public void openEditableEntityCombinedInv(Player editor, LivingEntity entity, InventoryHolder invHolder) {
        Messages msg = msg();
        // equip is used without a null check; both callers, handleEntity and handleRefresh,
        // confirm that getEquipment is non-null before calling.
        EntityEquipment equip = entity.getEquipment();
        Inventory entityInv = invHolder.getInventory();
        int invSize = entityInv.getSize();
        // 布局: 行1-4(0-35)装备区, 行5(36-44)库存, 行6(45-53)边框, 刷新(48), 信息(49)
        String entityName = entity.getCustomName() != null ? entity.getCustomName() : entity.getType().toString();
        String title = buildTitleRaw("§8" + msg.get("editinv.editing_entity_title", "{name}",
                entityName.length() > 16 ? entityName.substring(0, 15) + "…" : entityName));

        EditInvHolder holder = new EditInvHolder(EditInvType.ENTITY_COMBINED,
                entity.getUniqueId(), entityName, 1, 1, editor.getUniqueId(), invSize, 0);
        Inventory gui = Bukkit.createInventory(holder, GUI_SIZE, title);
        ItemStack border = borderPane();

        // 边框填充(行1-4除装备槽外)
        for (int i = 0; i < 36; i++) {
            if (i == 4 || i == 13 || i == 22 || i == 23 || i == 31 || i == 32) continue;
            gui.setItem(i, border.clone());
        }
        // 装备槽
        setEquipItem(gui, 4, equip.getHelmet());
        setEquipItem(gui, 13, equip.getChestplate());
        setEquipItem(gui, 22, equip.getLeggings());
        setEquipItem(gui, 23, equip.getItemInMainHand());
        setEquipItem(gui, 31, equip.getBoots());
        setEquipItem(gui, 32, equip.getItemInOffHand());

        // 库存物品(从槽 36 开始放置，最多 9 格)
        for (int i = 0; i < invSize && (36 + i) < 45; i++) {
            // Inventory slot i maps to GUI slot 36 + i, capped at nine. With invSize 2, slots 36
            // and 37 hold items and 38 to 44 become border. With invSize 9 or more, the border
            // loop below runs zero times.
            ItemStack item = entityInv.getItem(i);
            if (item != null && !item.getType().isAir()) gui.setItem(36 + i, item.clone());
        }
        // 库存行剩余边框
        for (int i = 36 + invSize; i < 45; i++) gui.setItem(i, border.clone());
        // 底部标签
        for (int i = 45; i <= 53; i++) gui.setItem(i, border.clone());

        ItemStack info = new ItemStack(Material.PAPER);
        ItemMeta im = info.getItemMeta();
        if (im != null) {
            im.setDisplayName("§e" + entityName);
            im.setLore(List.of("§7装备 + 物品栏"));
            info.setItemMeta(im);
        }
        gui.setItem(49, info);

        // 刷新按钮
        ItemStack refreshBtn = new ItemStack(Material.CLOCK);
        ItemMeta rm = refreshBtn.getItemMeta();
        if (rm != null) {
            rm.setDisplayName(msg.get("inventory.nav_refresh"));
            refreshBtn.setItemMeta(rm);
        }
        gui.setItem(48, refreshBtn);

        editingEntityId.put(editor.getUniqueId(), entity.getUniqueId());
        editor.openInventory(gui);
    }

    /** 将编辑器 GUI 中的修改同步到目标 */
    public void syncGuiToTarget(Player editor, Inventory gui, EditInvHolder holder) {
        // Dispatch is on the holder's type. Each branch writes only the cells its open method left
        // editable, so border panes and buttons are never copied to the target.
        switch (holder.type()) {
            case PLAYER_INV -> syncPlayerPage(editor, gui, holder);
            case ENTITY_INV -> syncEntityInv(editor, gui, holder);
            case ENTITY_EQUIP -> syncEntityEquip(editor, gui, holder);
            case ENTITY_COMBINED -> syncEntityCombined(editor, gui, holder);
            case PLAYER_LIST -> { /* 在线列表 GUI 无需同步 */ }
        }
    }

    private void syncPlayerPage(Player editor, Inventory gui, EditInvHolder holder) {
        // The target is looked up by UUID at sync time; if they have gone offline, nothing is
        // written and the GUI edits are dropped.
        Player target = Bukkit.getPlayer(holder.targetUuid());
        if (target == null || !target.isOnline()) return;

        int page = holder.page();
        PlayerInventory inv = target.getInventory();

        if (page == 1) {
            // 物品栏 0-8
            for (int i = 0; i < 9; i++) {
                // An empty GUI cell writes null, clearing that slot on the target; filled cells
                // are cloned, so the target does not share stacks with the GUI.
                inv.setItem(i, gui.getItem(i) != null ? gui.getItem(i).clone() : null);
            }
            // 背包 9-35
            for (int i = 9; i < 36; i++) {
                inv.setItem(i, gui.getItem(i) != null ? gui.getItem(i).clone() : null);
            }
        } else if (page == 2) {
            // Page 2 writes only the six equipment cells, matching the layout
            // openEditablePlayerInv built.
            inv.setHelmet(gui.getItem(4) != null ? gui.getItem(4).clone() : null);
            inv.setChestplate(gui.getItem(13) != null ? gui.getItem(13).clone() : null);
            inv.setLeggings(gui.getItem(22) != null ? gui.getItem(22).clone() : null);
            // The item goes back to the hotbar slot shown when the GUI opened, even if the target
            // has since switched to another slot.
            inv.setItem(holder.heldSlot(), gui.getItem(23) != null ? gui.getItem(23).clone() : null);
            inv.setBoots(gui.getItem(31) != null ? gui.getItem(31).clone() : null);
            inv.setItemInOffHand(gui.getItem(32) != null ? gui.getItem(32).clone() : null);
        } else if (page == 3) {
            for (int i = 0; i < 27; i++) {
                target.getEnderChest().setItem(i, gui.getItem(i) != null ? gui.getItem(i).clone() : null);
            }
        }
    }

    /** 存储正在编辑的实体 UUID 映射（editor → entity） */
    final Map<UUID, UUID> editingEntityId = new HashMap<>();

    private void syncEntityInv(Player editor, Inventory gui, EditInvHolder holder) {
        // If the entity is unloaded or removed, or is no longer a holder, the sync does nothing.
        Entity entity = Bukkit.getEntity(holder.targetUuid());
        if (entity == null || !(entity instanceof InventoryHolder invHolder)) return;
        Inventory entityInv = invHolder.getInventory();
        // The smaller of the size at open and the current size bounds the copy; 27 recorded
        // against a current 15 writes only slots 0 to 14.
        int size = Math.min(holder.entityInvSize(), entityInv.getSize());
        for (int i = 0; i < size; i++) {
            entityInv.setItem(i, gui.getItem(i) != null ? gui.getItem(i).clone() : null);
        }
    }

    private void syncEntityEquip(Player editor, Inventory gui, EditInvHolder holder) {
        Entity entity = Bukkit.getEntity(holder.targetUuid());
        if (entity == null || !(entity instanceof LivingEntity living)) return;
        EntityEquipment equip = living.getEquipment();
        if (equip == null) return;
        // Each cell goes back to the equipment slot it was filled from in
        // openEditableEntityEquipInv.
        equip.setHelmet(gui.getItem(4) != null ? gui.getItem(4).clone() : null);
        equip.setChestplate(gui.getItem(13) != null ? gui.getItem(13).clone() : null);
        equip.setLeggings(gui.getItem(22) != null ? gui.getItem(22).clone() : null);
        equip.setItemInMainHand(gui.getItem(23) != null ? gui.getItem(23).clone() : null);
        equip.setBoots(gui.getItem(31) != null ? gui.getItem(31).clone() : null);
        equip.setItemInOffHand(gui.getItem(32) != null ? gui.getItem(32).clone() : null);
    }

    private void syncEntityCombined(Player editor, Inventory gui, EditInvHolder holder) {
        Entity entity = Bukkit.getEntity(holder.targetUuid());
        // Equipment and inventory are synced separately. A null equipment object skips only the
        // first part, and the inventory part runs only if the entity is still a holder.
        if (entity == null || !(entity instanceof LivingEntity living)) return;
        // 同步装备槽
        EntityEquipment equip = living.getEquipment();
        if (equip != null) {
            equip.setHelmet(gui.getItem(4) != null ? gui.getItem(4).clone() : null);
            equip.setChestplate(gui.getItem(13) != null ? gui.getItem(13).clone() : null);
            equip.setLeggings(gui.getItem(22) != null ? gui.getItem(22).clone() : null);
            equip.setItemInMainHand(gui.getItem(23) != null ? gui.getItem(23).clone() : null);
            equip.setBoots(gui.getItem(31) != null ? gui.getItem(31).clone() : null);
            equip.setItemInOffHand(gui.getItem(32) != null ? gui.getItem(32).clone() : null);
        }
        // 同步库存槽
        if (entity instanceof InventoryHolder invHolder) {
            Inventory entityInv = invHolder.getInventory();
            // Only GUI slots 36 to 44 carry inventory items in this layout, so at most 9 slots are
            // written back; slots past nine are left as they are.
            int invSize = Math.min(Math.min(holder.entityInvSize(), entityInv.getSize()), 9);
            for (int i = 0; i < invSize; i++) {
                entityInv.setItem(i, gui.getItem(36 + i) != null ? gui.getItem(36 + i).clone() : null);
            }
        }
    }

    // ============ 通用导航控件（底部导航栏）============

    private void addInventoryNav(Inventory gui, int page, int totalPages, @org.jetbrains.annotations.Nullable String nextLabel,
                                 boolean hasPrev, boolean hasToList, boolean isListView) {
        Messages msg = msg();
        int gSize = gui.getSize();
        // The nav bar is always the last row, so it works for any GUI size that is a multiple of
        // nine; for 54 slots it spans 45 to 53.
        int navStart = gSize - 9;

        ItemStack border = borderPane();
        // The whole row is bordered first, and the buttons then overwrite particular cells.
        for (int i = navStart; i < gSize; i++) gui.setItem(i, border.clone());

        int infoSlot = navStart + 4;
        int prevSlot = navStart;
        int nextSlot = navStart + 8;

        // 返回列表按钮
        if (hasToList) {
            // The back-to-list barrier takes the previous slot and wins over hasPrev, so at most
            // one of the two is placed.
            ItemStack backBtn = new ItemStack(Material.BARRIER);
            ItemMeta bm = backBtn.getItemMeta();
            if (bm != null) {
                bm.setDisplayName(msg.get("inventory.nav_back"));
                backBtn.setItemMeta(bm);
            }
            gui.setItem(prevSlot, backBtn);
        } else if (hasPrev) {
            ItemStack prevBtn = new ItemStack(Material.ARROW);
            ItemMeta pm = prevBtn.getItemMeta();
            // List views always say previous page. On the player editor, page 2 points back to the
            // backpack and page 3 to equipment, each with the target page number, so page 3 shows
            // (2/3).
            String label = isListView
                    ? msg.get("inventory.nav_prev_page") + " (" + (page - 1) + "/" + totalPages + ")"
                    : switch (page) {
                        case 2 -> msg.get("inventory.nav_to_backpack") + " (" + (page - 1) + "/" + totalPages + ")";
                        case 3 -> msg.get("inventory.nav_to_equipment") + " (" + (page - 1) + "/" + totalPages + ")";
                        default -> msg.get("inventory.nav_prev_page") + " (" + (page - 1) + "/" + totalPages + ")";
                    };
            if (pm != null) { pm.setDisplayName(label); prevBtn.setItemMeta(pm); }
            gui.setItem(prevSlot, prevBtn);
        }

        // 下一页按钮
        if (page < totalPages && nextLabel != null) {
            // A given next label, such as the player editor's, gets a green prefix and the next
            // page number, so page 1 shows (2/3). With no label the generic next-page text is
            // used, and the last page gets no arrow.
            ItemStack nextBtn = new ItemStack(Material.ARROW);
            ItemMeta nm = nextBtn.getItemMeta();
            if (nm != null) {
                nm.setDisplayName("§a" + nextLabel + " (" + (page + 1) + "/" + totalPages + ")");
                nextBtn.setItemMeta(nm);
            }
            gui.setItem(nextSlot, nextBtn);
        } else if (page < totalPages) {
            ItemStack nextBtn = new ItemStack(Material.ARROW);
            ItemMeta nm = nextBtn.getItemMeta();
            if (nm != null) {
                nm.setDisplayName("§a" + msg.get("inventory.nav_next_page") + " (" + (page + 1) + "/" + totalPages + ")");
                nextBtn.setItemMeta(nm);
            }
            gui.setItem(nextSlot, nextBtn);
        }

        // 页面指示
        String[] pageLabels = {
            msg.getRaw("inventory.page_backpack"),
            msg.getRaw("inventory.page_equipment"),
            msg.getRaw("inventory.page_ender_chest")
        };
        // Pages 1 to 3 of a player's inventory use the backpack, equipment and ender chest names;
        // list pages and other pages use the generic page indicator.
        String pageName = (!isListView && page >= 1 && page <= 3)
                ? pageLabels[page - 1]
                : msg.get("inventory.nav_page_indicator", "{page}", String.valueOf(page), "{total}", String.valueOf(totalPages));
        ItemStack info = new ItemStack(Material.PAPER);
        ItemMeta im = info.getItemMeta();
        // The display joins the page name with page/total, so the player editor's first page reads
        // as the backpack name followed by (1/3).
        if (im != null) { im.setDisplayName("§e" + pageName + " §8(" + page + "/" + totalPages + ")"); info.setItemMeta(im); }
        gui.setItem(infoSlot, info);

        // 刷新按钮（时钟图标放在信息栏旁边）
        int refreshSlot = navStart + 3;
        // Refresh sits at navStart + 3, left of the info paper; that is slot 48 in a 54-slot GUI,
        // the same slot the entity views use.
        ItemStack refreshBtn = new ItemStack(Material.CLOCK);
        ItemMeta rm = refreshBtn.getItemMeta();
        if (rm != null) { rm.setDisplayName(msg.get("inventory.nav_refresh")); refreshBtn.setItemMeta(rm); }
        gui.setItem(refreshSlot, refreshBtn);
    }

    /** 按当前页重新打开编辑器 GUI（刷新） */
    public void handleRefresh(Player p, EditInvHolder holder) {
        // Each branch rebuilds the view from the target's live state on the stored page. If the
        // target is gone, or no longer fits the view type, nothing is reopened.
        if (holder.type() == EditInvType.PLAYER_INV) {
            Player target = Bukkit.getPlayer(holder.targetUuid());
            if (target != null && target.isOnline()) {
                openEditablePlayerInv(p, target, holder.page());
            }
        } else if (holder.type() == EditInvType.PLAYER_LIST) {
            // openPlayerListGui pulls the stored page down to the last page if players have left
            // since.
            openPlayerListGui(p, holder.page());
        } else if (holder.type() == EditInvType.ENTITY_INV) {
            Entity entity = Bukkit.getEntity(holder.targetUuid());
            if (entity instanceof InventoryHolder invHolder) {
                openEditableEntityInv(p, entity, invHolder);
            }
        } else if (holder.type() == EditInvType.ENTITY_EQUIP) {
            Entity entity = Bukkit.getEntity(holder.targetUuid());
            if (entity instanceof LivingEntity living && living.getEquipment() != null) {
                openEditableEntityEquipInv(p, living);
            }
        } else if (holder.type() == EditInvType.ENTITY_COMBINED) {
            Entity entity = Bukkit.getEntity(holder.targetUuid());
            if (entity instanceof LivingEntity living && entity instanceof InventoryHolder invHolder
                    && living.getEquipment() != null) {
                openEditableEntityCombinedInv(p, living, invHolder);
            }
        }
    }

    // ============ 工具 ============

    @org.jetbrains.annotations.Nullable
    private Player resolveExactPlayer(String name) {
        // An exact-name match is tried first; the loop then matches case-insensitively, so "steve"
        // finds an online "Steve".
        Player exact = plugin.getServer().getPlayerExact(name);
        if (exact != null) return exact;
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            if (online.getName().equalsIgnoreCase(name)) return online;
        }
        return null;
    }

    /**
     * The border and title helpers delegate to ViewCommandHandler's static versions, so both
     * handlers share the same pane item and title formatting.
     */
    private static ItemStack borderPane() {
        return ViewCommandHandler.borderPaneStatic();
    }

    private static String buildTitle(String prefix, int page, int totalPages) {
        return ViewCommandHandler.buildTitleStatic(prefix, page, totalPages);
    }

    private static String buildTitleRaw(String title) {
        return ViewCommandHandler.buildTitleRaw(title);
    }

    private boolean hasAccess(CommandSender sender) {
        // This is the only permission checked, and it guards every subcommand.
        return sender.hasPermission("solviria.admin");
    }
}
