/*
 * Tests the /solviria hash, register item (for, list, remove, clear) and server (info, list, sync)
 * commands through TestServer transcripts. Most tests use the plugin's SQLite database in the temp
 * directory and restart the server on the same directory to show that entries persist. serverMysql
 * instead uses a local MySQL or MariaDB shared with other servers, and it skips itself when none
 * is reachable. sql writes rows straight into either database to stand in for data from other
 * servers.
 */
package com.solviria.command;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.solviria.TestServer;

import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegisterServerCommandTest {
    /**
     * REGISTER ends in a space so that a subcommand can be appended.
     */
    static final String REGISTER = "/solviria register item ", LIST = "console solviria register item list", CONSOLE = "[console] ",
            NO = "你没有权限执行此命令。", ONLY = "只有玩家才能使用此命令。", EMPTY = "暂无已登记的物品。",
            MYSQL_URL = "jdbc:mysql://localhost:3306/solviria?useSSL=false&allowPublicKeyRetrieval=true";

    static void has(String o, String... parts) {
        for (String p : parts) assertTrue(o.contains(p), p + " missing in\n" + o);
    }

    /**
     * Transcript lines that start with "> " echo script commands; dropping them leaves only
     * output.
     */
    static List<String> lines(String o) {
        return o.lines().filter(l -> !l.startsWith("> ")).toList();
    }

    /**
     * Passes user as both the user name and the password; for SQLite both are null.
     */
    static void sql(String url, String user, String... qs) throws SQLException {
        try (var c = DriverManager.getConnection(url, user, user); var st = c.createStatement()) {
            for (String q : qs) st.executeUpdate(q);
        }
    }

    /**
     * Every row gets the same item_hash and registered_by 'srv-b'. So the list shows "哈希: 01234567
     * 登记人: srv-b", with the hash cut to its first 8 characters.
     */
    static String row(String uuid, String name) {
        return "INSERT INTO registered_items (item_hash,player_uuid,player_name,registered_by) VALUES ('0123456789ab','"
                + uuid + "','" + name + "','srv-b')";
    }

    // hash is for players holding an item; SHA-256, its first 8 as short hash, consistency, ids of matching entries
    @Test
    void hash(@TempDir Path d) throws Exception {
        try (TestServer s = new TestServer(d)) {
            // Five diamonds are registered as entry 1 and the sword as entry 2. Holding a diamond
            // again, hash must report only entry 1.
            String o = s.run("console solviria hash", "join Alice op", "/solviria hash", "give diamond 5", REGISTER + "for Alice",
                    "give diamond_sword", REGISTER + "for Alice", "give diamond", "/solviria hash");
            has(o, CONSOLE + ONLY, "[Alice] 请先手持一个物品。", "材质: DIAMOND\n", "缓存哈希与直接计算的结果一致。", "该物品在白名单中，编号: [1]\n");
            // Captures the 64-hex SHA-256 and the short hash printed on the next line.
            Matcher m = Pattern.compile("SHA-256: ([0-9a-f]{64})\n\\[Alice] 短哈希: (\\w+)\n").matcher(o);
            assertTrue(m.find() && m.group(2).equals(m.group(1).substring(0, 8)), o);
            has(o, "编号 1，哈希 " + m.group(2));
        }
    }

    // access and argument errors; a new entry shows in list and hash at once, remove drops it from the cache
    @Test
    void registerRemove(@TempDir Path d) throws Exception {
        try (TestServer s = new TestServer(d)) {
            // Bob lacks op, the console cannot register, and Alice's hand is still empty.
            has(s.run("join Bob", REGISTER + "list", "join Alice op", "console solviria register item for Alice", REGISTER + "for Alice"),
                    "[Bob] " + NO, CONSOLE + ONLY, "[Alice] 请先手持要登记的物品。");
            // "for bob" registers to Bob, so player names match regardless of case. After Bob
            // quits, "for Bob" still works and gets entry 2.
            has(s.run("give diamond", REGISTER + "for Nobody", REGISTER + "for", REGISTER + "remove x", REGISTER + "for bob", "quit Bob",
                    REGISTER + "for Bob", REGISTER + "list", "/solviria hash"), "找不到玩家: Nobody", "用法: /solviria register item for <玩家>",
                    "无效的编号: x", "登记给 Bob，编号 1", "登记给 Bob，编号 2", "[1] Bob 哈希: ", "登记人: Alice", "编号: [1, 2]");
            // Removal also updates the cache that hash reads.
            String o = s.run(REGISTER + "remove 1", "/solviria hash", REGISTER + "list");
            has(o, "已删除编号为 1 的登记。", "编号: [2]\n", "[2] Bob");
            assertFalse(o.contains("[1] Bob"), o);
        }
    }

    // 10 a page, footer before the last page, page past the end clamped, entries kept over a restart, clear empties all
    @Test
    void listClear(@TempDir Path d) throws Exception {
        // Two setup lines followed by 21 registrations, which create entries 1–21.
        String[] reg = new String[23];
        Arrays.fill(reg, REGISTER + "for Alice");
        reg[0] = "join Alice op";
        reg[1] = "give diamond";
        // Closing saves the entries, and the next server reads them back.
        try (TestServer s = new TestServer(d)) {
            s.run(reg);
        }
        try (TestServer s = new TestServer(d)) {
            String o = s.run(LIST);
            // With ten entries a page, 21 entries make 3 pages, and page 1 ends at [10] with a
            // pointer to page 2.
            has(o, "第 1/3 页，共 21 条", "[10] Alice", "输入 /solviria register item list 2 查看下一页");
            assertFalse(o.contains("[11]"), o);
            // Page 99 is clamped to the last page, which holds only [21] and has no next-page
            // line.
            o = s.run(LIST + " 99");
            has(o, "第 3/3 页，共 21 条", "[21] Alice");
            assertFalse(o.contains("[20]") || o.contains("下一页"), o);
            has(s.run("join Alice op", "give diamond", REGISTER + "clear", REGISTER + "list", "/solviria hash"),
                    "已清空所有登记物品。", "[Alice] " + EMPTY, "该物品不在白名单中。");
        }
        // A third start shows that the clear persisted.
        try (TestServer s = new TestServer(d)) {
            assertEquals(List.of(CONSOLE + EMPTY), lines(s.run(LIST)));
        }
    }

    // server commands on SQLite: permission, name and type only, servers of violation_records with this one marked, sync notice
    @Test
    void serverSqlite(@TempDir Path d) throws Exception {
        try (TestServer s = new TestServer(d)) {
            assertEquals(List.of("[Bob] " + NO, "[Bob] " + NO, "[Bob] " + NO),
                    lines(s.run("join Bob", "/solviria server info", "/solviria server list", "/solviria server sync")));
            assertEquals(List.of(CONSOLE + "数据库中暂无服务器记录。"), lines(s.run("console solviria server list")));
            // The server list comes from distinct non-null server_name values, so these four rows
            // give two servers, listed by name with the current one marked.
            sql("jdbc:sqlite:" + d.resolve("plugins/SolviRia/solviria.db"), null,
                    "INSERT INTO violation_records (server_name) VALUES ('server-1'),('other'),(NULL),('other')");
            assertEquals(List.of(CONSOLE + "===== 服务器信息 =====", CONSOLE + "服务器名称: server-1", CONSOLE + "数据库: SQLite",
                    CONSOLE + "===== 服务器列表，共 2 个 =====", CONSOLE + "- other", CONSOLE + "- server-1 (当前)", CONSOLE + "同步仅在使用 MySQL 时可用。"),
                    lines(s.run("console solviria server info", "console solviria server list", "console solviria server sync")));
        }
    }

    // server commands on MySQL: interval, servers of all, sync and the poll timer reload another server's rows (bad uuids skipped)
    @Test
    void serverMysql(@TempDir Path d) throws Exception {
        // Connects without running any statement, only to test reachability; a failure skips the
        // test.
        try {
            sql(MYSQL_URL, "solviria");
        } catch (SQLException e) {
            assumeTrue(false, "no MariaDB: " + e);
        }
        // nanoTime suffixes keep the names unique in the shared database across runs.
        String z = "Zed" + System.nanoTime(), y = "Yan" + System.nanoTime();
        // Names this server srv-a and sets polling to every second.
        try (TestServer s = new TestServer(d, String.format(TestServer.MYSQL_CONFIG, "srv-a")
                + "cross_server_sync:\n  poll_interval_seconds: 1\n")) {
            // The row with uuid "bad" must be skipped on load, so the sync below counts 1 entry.
            sql(MYSQL_URL, "solviria", "DELETE FROM registered_items", "DELETE FROM violation_records",
                    "INSERT INTO violation_records (server_name) VALUES ('srv-b'),('srv-a')",
                    row(UUID.randomUUID().toString(), z), row("bad", "Xu"));
            assertEquals(List.of(CONSOLE + "===== 服务器信息 =====", CONSOLE + "服务器名称: srv-a", CONSOLE + "数据库: MySQL/MariaDB",
                    CONSOLE + "跨服同步: 已启用", CONSOLE + "同步间隔: 1 秒", CONSOLE + "===== 服务器列表，共 2 个 =====", CONSOLE + "- srv-a (当前)",
                    CONSOLE + "- srv-b"), lines(s.run("console solviria server info", "console solviria server list")));
            // Rows written directly to the database stay out of the cache until a sync.
            assertFalse(s.run(LIST).contains(z));
            String o = s.run("console solviria server sync", LIST);
            has(o, CONSOLE + "已从数据库重新加载白名单缓存。", "共 1 条", z + " 哈希: 01234567 登记人: srv-b");
            sql(MYSQL_URL, "solviria", row(UUID.randomUUID().toString(), y));
            // Splitting at the echoed "> wait" separates the list before the wait from the list
            // after it, which the poll timer must have refreshed.
            String[] p = s.run(LIST, "wait 25", LIST).split("> wait");
            assertTrue(!p[0].contains(y) && p[1].contains(y), p[1]);
            sql(MYSQL_URL, "solviria", "DELETE FROM registered_items");
            // Deletions reach the cache through the poll in the same way.
            assertEquals(List.of(CONSOLE + EMPTY), lines(s.run("wait 25", LIST)));
        }
    }
}
