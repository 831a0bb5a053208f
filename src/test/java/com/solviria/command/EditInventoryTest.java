package com.solviria.command;

import static org.junit.jupiter.api.Assertions.*;

import com.solviria.TestServer;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EditInventoryTest {
    @TempDir Path dir;

    // edit a player's inventory, equipment and ender chest; each click syncs, close syncs
    @Test
    void editPlayer() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.run("join Bob", "give DIAMOND 5", "join Alice op", "give IRON_HELMET",
                    "/solviria editinv player Bob", "click 0", "click 5");
            String o = s.run("inv Bob");
            assertTrue(o.contains("  5: DIAMOND x5") && !o.contains("  0:"), o);
            s.run("as Bob", "give EMERALD", "as Alice", "click 48", "click 0", "click 60");
            assertFalse(s.run("inv Bob").contains("EMERALD"));
            assertTrue(s.run("inv Alice").contains("  15: EMERALD x1"));
            s.run("click 53", "click 81", "click 4", "click 53", "click 60", "click 0", "close");
            o = s.run("inv Bob");
            assertTrue(o.contains("  5: DIAMOND x5") && o.contains("  helmet: IRON_HELMET x1")
                    && o.contains("  ender 0: EMERALD x1") && !o.contains("  0:"), o);
            assertFalse(s.run("inv Alice").contains(": "));
            // the main hand cell goes back to the hotbar slot it showed, though Bob holds another now
            s.run("as Bob", "hold 1", "give EMERALD 2", "hold 5", "as Alice", "/solviria editinv player Bob",
                    "click 53", "as Bob", "hold 1", "as Alice", "close");
            o = s.run("inv Bob");
            assertTrue(o.contains("  1: EMERALD x2") && o.contains("  5: DIAMOND x5"), o);
        }
    }

    // online list opens a player's GUI; offline and unknown names; permission and player-only
    @Test
    void playerListAndErrors() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            String o = s.run("join Carol", "quit Carol", "join Bob", "join Dan", "join Alice op",
                    "/solviria editinv player", "show");
            Matcher m = Pattern.compile("  (\\d+): PLAYER_HEAD x1 'Bob'").matcher(o);
            assertTrue(m.find(), o);
            o = s.run("click " + m.group(1), "show");
            assertTrue(o.contains("window '编辑: Bob [1/3]'"), o);
            o = s.run("/solviria editinv player Carol", "/solviria editinv player Nobody",
                    "console solviria editinv player Bob", "as Dan", "/solviria editinv player Bob");
            assertTrue(o.contains("[Alice] 玩家 Carol 不在线，只能编辑在线玩家。"), o);
            assertTrue(o.contains("[Alice] 找不到玩家: Nobody"), o);
            assertTrue(o.contains("[console] 只有玩家才能使用此命令。"), o);
            assertTrue(o.contains("[Dan] 你没有权限编辑物品。"), o);
        }
    }

    // page 2 of the online list draws the previous arrow, which opens page 1
    @Test
    void playerListPages() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            for (int i = 1; i <= 45; i++) s.run("join P" + i);
            String o = s.run("join Alice op", "/solviria editinv player", "click 53", "show");
            assertTrue(o.contains("[2/2]") && o.contains("  45: ARROW x1"), o);
            assertTrue(s.run("click 45", "show").contains("[1/2]' (54 slots)"));
        }
    }

    // a change through the window lands in the chest; a non-container block is refused
    @Test
    void editContainer() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            String o = s.run("join Alice op", "setblock 2 64 2 CHEST", "put 2 64 2 0 DIAMOND 3",
                    "/solviria editinv container 2 64 2", "click 0", "click 4", "close",
                    "/solviria editinv container 2 64 2", "show", "close", "setblock 3 64 3 STONE",
                    "/solviria editinv container 3 64 3");
            assertTrue(o.contains("  4: DIAMOND x3") && !o.contains("  0: DIAMOND"), o);
            assertTrue(o.contains("[Alice] (3, 64, 3) 处没有容器。"), o);
        }
    }

    // villager combined GUI, chest minecart inventory, zombie equipment; no match
    @Test
    void editEntities() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.run("join Alice op", "give IRON_HELMET");
            String v = s.spawn("spawn villager 3 64 3"), c = s.spawn("spawn chest_minecart 4 64 4"),
                    z = s.spawn("spawn zombie 5 64 5");
            String o = s.run("equip " + v + " 0 WHEAT", "equip " + c + " 3 APPLE", "equip " + z + " boots STONE",
                    "/solviria editinv entity " + v, "click 36", "click 37", "click 81", "click 4", "close",
                    "/solviria editinv entity " + v, "show", "close");
            assertTrue(o.contains("  37: WHEAT x1") && o.contains("  4: IRON_HELMET x1") && !o.contains("  36: WHEAT"), o);
            o = s.run("/solviria editinv entity " + z, "click 31", "click 23", "close",
                    "/solviria editinv entity " + z, "show", "close", "/solviria editinv entity @e[type=cow]");
            assertTrue(o.contains("  23: STONE x1") && !o.contains("  31: STONE"), o);
            assertTrue(o.contains("[Alice] 找不到实体: @e[type=cow]"), o);
            o = s.run("/solviria editinv entity " + c, "click 3", "click 20", "close", "/solviria editinv entity " + c, "show");
            assertTrue(o.contains("  20: APPLE x1") && !o.contains("  3: APPLE"), o);
        }
    }

    // a donkey's slots 9-14 stay untouched by the 9-cell combined GUI
    @Test
    void donkeyExtraSlotsKept() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.run("join Alice op");
            String d = s.spawn("spawn donkey 3 64 3");
            String o = s.run("equip " + d + " 0 WHEAT", "equip " + d + " 10 SADDLE", "equip " + d + " 14 APPLE",
                    "/solviria editinv entity " + d, "click 36", "click 37", "close", "entities");
            assertTrue(o.contains("items=[WHEAT x1, SADDLE x1, APPLE x1]"), o);
            assertFalse(o.matches("(?s).*items=\\[[^\\]]*(PANE|CLOCK|PAPER).*"), o);
        }
    }

    // Rules: number key, drop, offhand, border and nav clicks, forbidden drags and shift-clicks are refused
    @Test
    void forbiddenActions() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            String o = s.run("join Bob", "give DIAMOND 4", "join Alice op", "give GOLD_INGOT 2",
                    "/solviria editinv player Bob", "click 0 number 1", "click 81 number 1", "click 0 drop",
                    "click 0 offhand", "click 36", "click 45", "click 49", "click 50");
            assertEquals(8, o.split("\\(click cancelled\\)", -1).length - 1, o);
            o = s.run("show", "inv Bob", "inv Alice");
            assertTrue(o.contains("'编辑: Bob [1/3]'") && !o.contains("cursor"), o);
            assertTrue(o.contains("  0: DIAMOND x4") && o.contains("  0: GOLD_INGOT x2")
                    && !o.contains("  1: ") && !o.contains("offhand"), o);
            o = s.run("close", "/solviria editinv player", "click 81 shift", "click 81", "drag 30 31");
            assertTrue(o.contains("> click 81 shift\n(click cancelled)") && o.contains("(drag cancelled)"), o);
        }
    }
}
