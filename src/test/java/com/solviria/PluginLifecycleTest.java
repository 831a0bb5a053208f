package com.solviria;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginLifecycleTest {
    static final String USAGE = "[console] 用法: /solviria <hash|register|server|liveview|inventory|editinv>\n";

    // enabling registers /solviria and listeners and writes the files; disabling ends live views and closes the database
    @Test
    void startStop(@TempDir Path d) throws Exception {
        try (TestServer s = new TestServer(d)) {
            Path f = d.resolve("plugins/SolviRia");
            assertTrue(Files.isRegularFile(f.resolve("config.yml")) && Files.isRegularFile(f.resolve("messages.yml")));
            try (var c = DriverManager.getConnection("jdbc:sqlite:" + f.resolve("solviria.db"))) {
                c.createStatement().executeUpdate("INSERT INTO violation_records (server_name,world,chunk_x,chunk_z,"
                        + "container_loc,severity) VALUES ('x','world',0,0,'world,2,64,2','ILLEGAL')");
            }
            assertEquals("> console solviria\n" + USAGE + "> console solviria nope\n" + USAGE,
                    s.run("console solviria", "console solviria nope"));
            String o = s.run("join Alice op", "setblock 2 64 2 chest", "put 2 64 2 0 diamond",
                    "/solviria inventory container 2 64 2", "click 0", "/solviria liveview 1", "entities");
            assertTrue(o.contains("(click cancelled)") && o.contains("BLOCK_DISPLAY RED_STAINED_GLASS (2,64,2)"), o);
            assertEquals(List.of("x"), s.plugin.getDatabaseManager().getDistinctServers());
            s.server.shutdown();
            assertFalse(s.run("entities").contains("BLOCK_DISPLAY"));
            assertEquals(List.of(), s.plugin.getDatabaseManager().getDistinctServers());
        }
    }

    // a database that cannot be reached leaves the plugin disabled, without /solviria
    @Test
    void noDatabase(@TempDir Path d) throws Exception {
        try (TestServer s = new TestServer(d, "database:\n  type: mysql\n  mysql:\n    port: 1\n")) {
            assertFalse(s.plugin.isEnabled());
            assertFalse(s.run("console solviria").contains("用法"));
        }
    }
}
