/*
 * Tests /solviria liveview, which highlights stored violation records near its owner with display
 * entities only that owner sees. db inserts records straight into the plugin's SQLite file, and
 * the "entities" script line lists display entities with their block, position and whether the
 * current player sees them. Each highlighted location yields two BLOCK_DISPLAYs: glass at the
 * record's y (red for ILLEGAL, yellow for WARN) and an END_ROD one block above, so display counts
 * are twice the location count.
 */
package com.solviria.show;

import static org.junit.jupiter.api.Assertions.*;

import com.solviria.TestServer;
import java.nio.file.Path;
import java.sql.DriverManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LiveViewTest {
    @TempDir Path d;

    /**
     * Each row is "x severity z". The record sits at y 60 in chunk (x >> 4, z >> 4), so "20 WARN
     * 5" lands in chunk (1, 0) as world,20,60,5.
     */
    void db(String... rows) throws Exception {
        try (var c = DriverManager.getConnection("jdbc:sqlite:" + d.resolve("plugins/SolviRia/solviria.db"))) {
            for (String r : rows) {
                String[] p = r.split(" ");
                c.createStatement().executeUpdate("INSERT INTO violation_records (server_name,world,chunk_x,chunk_z,container_loc,severity,created_at) VALUES ('s','world',"
                        + (Integer.parseInt(p[0]) >> 4) + "," + (Integer.parseInt(p[2]) >> 4) + ",'world," + p[0] + ",60," + p[2] + "','" + p[1] + "',0)");
            }
        }
    }

    /**
     * Counts regex matches; limit -1 keeps trailing empty pieces so that a match at the very end
     * still counts.
     */
    static int count(String s, String w) { return s.split(w, -1).length - 1; }

    // markers for the owner only, rebuilt on chunk change, removed by off and quit
    @Test
    void liveView() throws Exception {
        try (TestServer s = new TestServer(d)) {
            // Range 3 around chunk (0,0) covers chunks -1..1, so (3,3), (20,5) and (-5,5) are in
            // and (40,5), in chunk 2, is out. CLEAN gets no marker, and the two rows at (3,3)
            // share one red marker, giving 3 × 2 = 6.
            db("3 ILLEGAL 3", "3 WARN 3", "5 CLEAN 5", "20 WARN 5", "-5 WARN 5", "40 ILLEGAL 5");
            String o = s.run("join Alice op", "join Bob", "as Alice", "/solviria liveview", "entities");
            assertTrue(o.contains("[Alice] 实时查看已开启: 范围 3，共 9 个区块。"), o);
            assertEquals(6, count(o, "BLOCK_DISPLAY"), o);
            assertEquals(6, count(o, "DISPLAY.*seen"), o);
            assertTrue(o.contains("RED_STAINED_GLASS (3,60,3) seen") && o.contains("END_ROD (3,61,3) seen")
                    && o.contains("YELLOW_STAINED_GLASS (20,60,5)") && o.contains("YELLOW_STAINED_GLASS (-5,60,5)"), o);
            // Other players, including one who joins later, get the same entities hidden.
            for (String v : new String[] {"as Bob", "join Carol"}) {
                o = s.run(v, "entities");
                assertEquals(6, count(o, "BLOCK_DISPLAY"), o);
                assertEquals(6, count(o, "DISPLAY.*hidden"), o);
            }
            // Moving to chunk (1,0) rebuilds the markers: chunks 0..2 now take in (40,5) and drop
            // (-5,5).
            o = s.run("as Alice", "tp 20 64 5", "entities");
            assertEquals(6, count(o, "BLOCK_DISPLAY"), o);
            assertTrue(o.contains("RED_STAINED_GLASS (40,60,5) seen") && !o.contains("(-5,60,5)"), o);
            o = s.run("/solviria liveview off", "entities", "/solviria liveview off");
            assertTrue(o.contains("[Alice] 实时查看已关闭。") && o.contains("[Alice] 你没有开启实时查看。"), o);
            assertEquals(0, count(o, "BLOCK_DISPLAY"), o);
            o = s.run("/solviria liveview", "quit Alice", "as Bob", "entities");
            assertEquals(0, count(o, "BLOCK_DISPLAY"), o);
        }
    }

    // refusals
    @Test
    void errors() throws Exception {
        try (TestServer s = new TestServer(d)) {
            String o = s.run("console solviria liveview", "join Bob", "/solviria liveview", "join Alice op",
                    "/solviria liveview 9", "/solviria liveview far", "entities");
            assertTrue(o.contains("[console] 只有玩家才能使用实时查看。"), o);
            assertTrue(o.contains("[Bob] 你没有权限使用实时查看。"), o);
            assertTrue(o.contains("[Alice] 范围过大，最大为 8 个区块。"), o);
            assertTrue(o.contains("[Alice] 用法: /solviria liveview [范围区块数|off]"), o);
            assertFalse(o.contains("已开启"), o);
        }
    }

    // range rules: <1 becomes 1, even ranges reach further in the positive direction
    @Test
    void ranges() throws Exception {
        try (TestServer s = new TestServer(d)) {
            db("3 WARN 3", "20 WARN 20", "-5 WARN -5", "40 WARN 40", "-20 WARN -20");
            // 0 and -2 both become range 1, the player's chunk alone, which holds only (3,3), so
            // each run shows two displays.
            String o = s.run("join Alice op", "/solviria liveview 0", "entities", "/solviria liveview off",
                    "/solviria liveview -2", "entities", "/solviria liveview off");
            assertEquals(2, count(o, "范围 1，共 1 个区块"), o);
            assertEquals(4, count(o, "BLOCK_DISPLAY"), o);
            assertTrue(o.contains("(3,60,3)") && !o.contains("(20,60,20)"), o);
            // Even ranges reach one chunk further in the positive direction. Range 2 covers chunks
            // 0..1, taking (3,3) and (20,20); range 4 covers -1..2, adding (-5,-5) and (40,40) but
            // not (-20,-20) in chunk -2.
            o = s.run("/solviria liveview 2", "entities", "/solviria liveview off", "/solviria liveview 4", "entities");
            assertTrue(o.contains("范围 2，共 4 个区块") && o.contains("范围 4，共 16 个区块"), o);
            assertEquals(2 + 2 + 2 * 4, count(o, "BLOCK_DISPLAY"), o);
            // Only the glass sits at y 60, so each location appears once in this pattern.
            assertEquals(1, count(o, "\\(-5,60,-5\\)"), o);
            assertEquals(1, count(o, "\\(40,60,40\\)"), o);
            assertFalse(o.contains("(-20,60,-20)"), o);
        }
    }

    // max_highlight_blocks truncates and warns a tick later
    @Test
    void tooMany() throws Exception {
        try (TestServer s = new TestServer(d, "live_view:\n  default_range_chunks: 3\n  max_range_chunks: 8\n  max_highlight_blocks: 2\n  beam_height: 256.0\n")) {
            // With a cap of 2, the first two rows are highlighted, and the third is left out even
            // though it is ILLEGAL.
            db("1 WARN 1", "2 WARN 2", "3 ILLEGAL 3");
            String o = s.run("join Alice op", "/solviria liveview", "entities");
            assertEquals(4, count(o, "BLOCK_DISPLAY"), o);
            assertFalse(o.contains("(3,60,3)"), o);
            int w = o.indexOf("[Alice] 违规方块过多（3 个），只高亮前 2 个。");
            assertTrue(w > o.indexOf("已开启") && o.indexOf("已开启") >= 0, o);
        }
    }
}
