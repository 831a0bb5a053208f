/*
 * Drives a scripted TestServer through the /solviria inventory subcommands (player, chunk, world,
 * container and entity) and checks the text of the views they open. Each test starts a server on
 * the temp directory, runs script lines such as join, give, setblock, put, equip, click and show,
 * and searches the returned transcript with has and no. Commands starting with "/" run as the
 * player who joined or was selected last, and clicks land in that player's open view. The tests
 * click 53 for the next page, 45 for the previous page, 46 for back, 47 to teleport, 48 to refresh
 * and 50 for the entity-equipment toggle, while the directly opened container view teleports from
 * 29.
 */
package com.solviria.command;

import static org.junit.jupiter.api.Assertions.*;

import com.solviria.TestServer;
import java.nio.file.Path;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InventoryViewTest {
    /**
     * JUnit gives each test method a fresh directory; chunkFromRegionFile starts two servers on
     * it, so the second reads what the first saved.
     */
    @TempDir Path d;

    /**
     * Fails on the first missing part, with the whole transcript in the message.
     */
    static void has(String out, String... parts) {
        for (String p : parts) assertTrue(out.contains(p), p + " missing in:\n" + out);
    }

    static void no(String out, String... parts) {
        for (String p : parts) assertFalse(out.contains(p), p + " found in:\n" + out);
    }

    /**
     * getPlayerExact finds only online players, so offlinePlayer reads B's UUID before the quit
     * line.
     */
    static String id(TestServer s, String name) { return s.server.getPlayerExact(name).getUniqueId().toString(); }

    /**
     * Uses slot 0 of the ender chest, which shows as "0: EMERALD" on page 3 of a player view.
     */
    static void ender(TestServer s, String name) { s.server.getPlayerExact(name).getEnderChest().setItem(0, new ItemStack(Material.EMERALD)); }

    /**
     * Used after a teleport click, where the expected text has the form world(x, y, z).
     */
    static String at(TestServer s) { return s.server.getPlayerExact("A").getLocation().toString(); }

    // online list -> head -> three pages with next/previous -> back to the list
    @Test void player() throws Exception {
        try (TestServer s = new TestServer(d)) {
            // B joins first, so B's head takes slot 0 of the list and A's takes slot 1. The
            // diamonds go to B, the last player to join, before A joins and becomes the actor.
            s.run("join B", "give DIAMOND 3", "join A op");
            String b = id(s, "B");
            ender(s, "B");
            // The view puts player slots 9–35 at view slots 0–26 and hotbar slot 0 at 27. So the
            // apple in slot 9 shows at 0, and B's diamonds in hotbar slot 0 show at 27.
            s.run("equip " + b + " 9 APPLE", "equip " + b + " helmet IRON_HELMET");
            has(s.run("/solviria inventory player", "show"), "在线玩家背包", "0: PLAYER_HEAD x1 'B'", "1: PLAYER_HEAD x1 'A'");
            has(s.run("click 0", "show"), "背包:B [1/3]", "  0: APPLE x1", "27: DIAMOND x3", "46: BARRIER");
            // The equipment page puts the helmet at 4 and the held item (the diamonds in held slot
            // 0) at 23. An empty chest slot is filled with a labelled gray pane.
            has(s.run("click 53", "show"), "装备:B [2/3]", "4: IRON_HELMET", "23: DIAMOND x3", "13: GRAY_STAINED_GLASS_PANE x1 '胸甲 (空)'");
            has(s.run("click 53", "show"), "末影箱:B [3/3]", "  0: EMERALD");
            // 45 steps back one page, from the ender chest to the equipment page.
            has(s.run("click 45", "show"), "装备:B [2/3]");
            // 46 leaves the pages and returns to the player list.
            has(s.run("click 46", "show"), "在线玩家背包", "0: PLAYER_HEAD x1 'B'");
        }
    }

    // an offline player is read from playerdata/<uuid>.dat; an unknown name gets a message
    @Test void offlinePlayer() throws Exception {
        try (TestServer s = new TestServer(d)) {
            s.run("join B", "give DIAMOND 3", "join A op");
            String b = id(s, "B");
            ender(s, "B");
            // Quitting after equipping makes B offline, so the next view is built from B's saved
            // data.
            s.run("equip " + b + " boots IRON_BOOTS", "equip " + b + " helmet IRON_HELMET", "quit B");
            // Naming a player skips the list and opens page 1 directly.
            has(s.run("/solviria inventory player B", "show"), "背包:B [1/3]", "27: DIAMOND x3");
            has(s.run("click 53", "show"), "4: IRON_HELMET", "31: IRON_BOOTS", "23: GRAY_STAINED_GLASS_PANE x1 '主手 (空)'");
            has(s.run("click 53", "show"), "  0: EMERALD");
            has(s.run("/solviria inventory player Nobody"), "[A] 找不到玩家: Nobody");
        }
    }

    // chunk list, toggle entity equipment, container view with back, refresh and teleport
    @Test void chunk() throws Exception {
        try (TestServer s = new TestServer(d)) {
            // spawn returns the new entity's id, which equip takes as its target.
            String z = s.spawn("spawn zombie 5 64 5");
            // put writes 5 gold ingots into slot 3 of the chest.
            s.run("join A op", "equip " + z + " helmet IRON_HELMET", "setblock 2 64 2 CHEST", "put 2 64 2 3 GOLD_INGOT 5");
            String out = s.run("/solviria inventory chunk", "show");
            // Entity equipment starts hidden, so the zombie is absent and the toggle at 50 shows a
            // skeleton skull.
            has(out, "区块容器 (0,0)", "0: CHEST x1 '箱子' {坐标: 2, 64, 2 | 物品数: 1", "50: SKELETON_SKULL x1 '实体装备: 隐藏'");
            no(out, "ZOMBIE_HEAD");
            // Toggling to shown adds the zombie as a ZOMBIE_HEAD after the chest and turns the
            // toggle into an armor stand.
            has(s.run("click 50", "show"), "1: ZOMBIE_HEAD", "50: ARMOR_STAND x1 '实体装备: 显示'");
            has(s.run("click 1", "show"), "0: IRON_HELMET", "46: BARRIER");
            // Refreshing with 48 after adding a barrel lists the barrel, and the zombie stays
            // visible, so the toggle's state survives a refresh.
            has(s.run("click 46", "setblock 3 64 2 BARREL", "put 3 64 2 0 APPLE", "click 48", "show"), "0: BARREL", "1: CHEST", "2: ZOMBIE_HEAD");
            // Each item's tooltip names its container and coordinates after a divider line.
            has(s.run("click 1", "show"), "箱子 (2,64,2)", "0: GOLD_INGOT x5 {───────── | 容器: 箱子 | 坐标: 2, 64, 2");
            s.run("click 47");
            // A block teleport lands at the block centre one block up: (2, 64, 2) gives (2.5,
            // 65.0, 2.5).
            assertEquals("world(2.5, 65.0, 2.5)", at(s));
        }
    }

    // a list over 45 containers pages; a click on page 2 opens the 46th, back returns to page 2
    @Test void chunkPages() throws Exception {
        try (TestServer s = new TestServer(d)) {
            s.run("join A op");
            // Places 46 chests, one for each y from 60 to 105, all in chunk (0,0).
            for (int y = 60; y < 106; y++) s.run("setblock 1 " + y + " 1 CHEST", "put 1 " + y + " 1 0 APPLE");
            // A page holds 45 entries (slots 0–44), so page 1 ends with the chest at y 104 in slot
            // 44.
            has(s.run("/solviria inventory chunk", "show"), "区块容器 (0,0) [1/2]", "44: CHEST x1 '箱子' {坐标: 1, 104, 1");
            // The chest at y 105 is the 46th and sits alone on page 2, where slot 45 becomes the
            // previous-page arrow.
            has(s.run("click 53", "show"), "[2/2]", "0: CHEST x1 '箱子' {坐标: 1, 105, 1", "45: ARROW");
            has(s.run("click 0", "show"), "箱子 (1,105,1)", "APPLE");
            // Back from a container returns to the page it was opened from, not to page 1.
            has(s.run("click 46", "show"), "区块容器 (0,0) [2/2]");
        }
    }

    // a chunk with nothing live is read from its region file
    @Test void chunkFromRegionFile() throws Exception {
        try (TestServer s = new TestServer(d)) {
            // Closing this server saves the world to the temp directory.
            s.run("join A op", "setblock 40 64 40 CHEST", "put 40 64 40 1 EMERALD 2");
        }
        try (TestServer s = new TestServer(d)) {
            s.run("join A op");
            // x and z of 40 lie in chunk (40 >> 4, 40 >> 4) = (2, 2), which the new server has not
            // loaded.
            has(s.run("/solviria inventory chunk 40 40", "show"), "区块容器 (2,2)", "0: CHEST x1 '箱子' {坐标: 40, 64, 40");
            has(s.run("click 0", "show"), "EMERALD x2");
        }
    }

    // chunks sorted by container count, click opens that chunk, back returns; unknown world
    @Test void world() throws Exception {
        try (TestServer s = new TestServer(d)) {
            s.run("join A op", "setblock 2 64 2 CHEST", "put 2 64 2 0 APPLE");
            // Two barrels at x 20 and 21 give chunk (1,0) two containers, against the single chest
            // in chunk (0,0).
            for (int x : new int[]{20, 21}) s.run("setblock " + x + " 64 2 BARREL", "put " + x + " 64 2 0 APPLE");
            String out = s.run("/solviria inventory world", "show");
            // The chunk with more containers comes first, and its tooltip counts its containers by
            // type.
            has(out, "世界容器:world", "0: BARREL x1 '区块 (1, 0)' {容器数: 2 | - 木桶: 2", "1: CHEST x1 '区块 (0, 0)'");
            has(s.run("click 0", "show"), "区块容器 (1,0)", "0: BARREL x1 '木桶' {坐标: 20, 64, 2", "1: BARREL");
            has(s.run("click 46", "show"), "世界容器:world");
            has(s.run("/solviria inventory world nope"), "[A] 找不到世界: nope");
        }
    }

    // one block container; a block that is no container gets a message
    @Test void container() throws Exception {
        try (TestServer s = new TestServer(d)) {
            s.run("join A op", "setblock 2 64 2 CHEST", "put 2 64 2 3 GOLD_INGOT 5");
            // A directly opened container's tooltip gives the slot instead of coordinates.
            has(s.run("/solviria inventory container 2 64 2", "show"), "箱子 (2,64,2)", "3: GOLD_INGOT x5 {───────── | 容器: 箱子 | 槽位: 3}");
            // In this view the teleport button is slot 29, and it again targets the block centre
            // one block up.
            s.run("click 29");
            assertEquals("world(2.5, 65.0, 2.5)", at(s));
            has(s.run("/solviria inventory container 9 64 9"), "[A] (9, 64, 9) 处没有容器。");
        }
    }

    // villager combined, chest minecart inventory, zombie equipment; no match gets a message
    @Test void entity() throws Exception {
        try (TestServer s = new TestServer(d)) {
            String v = s.spawn("spawn villager 3 64 3"), m = s.spawn("spawn chest_minecart 6 64 6"), z = s.spawn("spawn zombie 5 64 5");
            // Slot numbers address the entity's own inventory, and names address its equipment.
            s.run("join A op", "equip " + v + " helmet IRON_HELMET", "equip " + v + " 2 BREAD", "equip " + m + " 4 APPLE", "equip " + z + " mainhand IRON_SWORD");
            String out = s.run("/solviria inventory entity " + v, "show");
            // A villager gets both parts: equipment laid out as on the player page (helmet at 4)
            // and its inventory slot 2 at 38. An ender pearl at 47 is the teleport button.
            has(out, "4: IRON_HELMET", "38: BREAD", "13: GRAY_STAINED_GLASS_PANE x1 '胸甲 (空)'", "47: ENDER_PEARL");
            out = s.run("/solviria inventory entity @e[type=chest_minecart, limit=1]", "show");
            has(out, "4: APPLE x1 {───────── | 槽位: 4}");
            // A chest minecart has no equipment, so no armour placeholders appear.
            no(out, "IRON_HELMET", "胸甲");
            out = s.run("/solviria inventory entity " + z, "show");
            // A zombie shows equipment only, with the sword in the main-hand slot 23.
            has(out, "23: IRON_SWORD", "4: GRAY_STAINED_GLASS_PANE x1 '头盔 (空)'");
            no(out, "BREAD", "APPLE");
            s.run("click 47");
            // An entity teleport goes to the entity's own position, not to a block centre one
            // block up.
            assertEquals("world(5.0, 64.0, 5.0)", at(s));
            has(s.run("/solviria inventory entity @e[type=cow]"), "[A] 找不到实体: @e[type=cow]");
        }
    }

    // Read-only rule: no click, key or drag takes an item out of a view
    @Test void readOnly() throws Exception {
        try (TestServer s = new TestServer(d)) {
            s.run("join B", "give DIAMOND 3", "join A op", "/solviria inventory player B");
            // Sends five kinds of click, each expected to be cancelled, then dumps both players'
            // inventories.
            String out = s.run("click 27", "click 27 shift", "click 27 number 2", "click 27 drop", "click 27 offhand", "show", "inv A", "inv B");
            // split yields one more piece than there are matches, hence the minus 1.
            assertEquals(5, out.split("\\(click cancelled\\)").length - 1, out);
            has(out, "27: DIAMOND x3", "inventory of B (held slot 0)\n  0: DIAMOND x3");
            // A's inventory has no item line, so nothing reached A.
            no(out, "inventory of A (held slot 0)\n  ");
            // Sets a cursor stack directly so the drag has something to place.
            s.server.getPlayerExact("A").getOpenInventory().setCursor(new ItemStack(Material.STONE, 2));
            has(s.run("drag 0 1", "show"), "(drag cancelled)", "cursor: STONE x2");
        }
    }

    // views of a 27-slot chest or chest minecart show slots 18-26 too (nav row must not cover them)
    @Test void fullRowsVisible() throws Exception {
        try (TestServer s = new TestServer(d)) {
            String m = s.spawn("spawn chest_minecart 6 64 6");
            // Slot 20 lies in the third row (18–26) of both containers.
            s.run("join A op", "setblock 2 64 2 CHEST", "put 2 64 2 20 GOLD_INGOT 5", "equip " + m + " 20 APPLE");
            has(s.run("/solviria inventory container 2 64 2", "show"), "GOLD_INGOT x5");
            has(s.run("/solviria inventory entity " + m, "show"), "APPLE x1");
        }
    }

    // refresh (48) on the player list lists a player who joined since
    @Test void playerListRefresh() throws Exception {
        try (TestServer s = new TestServer(d)) {
            // B's join makes B the actor, so "as A" switches back before the click.
            s.run("join A op", "/solviria inventory player", "join B", "as A");
            has(s.run("click 48", "show"), "PLAYER_HEAD x1 'B'");
        }
    }

    // Access, usage and empty/odd targets of the inventory subcommands
    @Test void errors() throws Exception {
        try (TestServer s = new TestServer(d)) {
            // An item frame is an entity with neither an inventory nor equipment.
            s.spawn("spawn item_frame 4 64 4");
            has(s.run("join B", "/solviria inventory player"), "[B] 你没有权限查看物品。");
            has(s.run("console solviria inventory player"), "[console] 只有玩家才能使用此命令。");
            s.run("join A op");
            has(s.run("/solviria inventory"), "[A] /solviria inventory player [玩家]", "[A] /solviria inventory entity <选择器|UUID>");
            has(s.run("/solviria inventory container 1 x 2"), "[A] /solviria inventory container <x> <y> <z>");
            // Chunk coordinates use floor division: -1 >> 4 = -1 and -40 >> 4 = -3.
            has(s.run("/solviria inventory chunk -1 -40"), "[A] 区块 (-1, -3) 中没有找到容器。");
            has(s.run("/solviria inventory world"), "[A] 世界 world 的已加载区块中没有找到容器。");
            has(s.run("/solviria inventory entity @e[type=item_frame]"), "[A] 该实体 (ITEM_FRAME) 没有物品栏或装备。");
            // @s resolves to the sender, which opens A's own player view.
            has(s.run("/solviria inventory entity @s", "show"), "背包:A [1/3]");
        }
    }
}
