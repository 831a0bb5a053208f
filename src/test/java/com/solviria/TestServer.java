package com.solviria;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.craftbukkit.Console;
import org.bukkit.craftbukkit.CraftServer;

/** The stand-in server with SolviRia enabled through its plugin.yml, driven by console lines as a user would. */
public final class TestServer implements AutoCloseable {
    /** config.yml pointing at the MariaDB that .ci/run starts. */
    public static final String MYSQL_CONFIG = "server_name: \"%s\"\ndatabase:\n  type: mysql\n  mysql:\n"
            + "    host: localhost\n    database: solviria\n    user: solviria\n    password: solviria\n";

    public final CraftServer server;
    public final SolviRia plugin;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final Console console;

    public TestServer(Path dir) throws Exception { this(dir, null); }

    public TestServer(Path dir, String configYml) throws Exception {
        if (configYml != null) {
            Path config = dir.resolve("plugins/SolviRia/config.yml");
            Files.createDirectories(config.getParent());
            Files.writeString(config, configYml);
        }
        PrintStream print = new PrintStream(out, true, StandardCharsets.UTF_8);
        server = new CraftServer(dir.toFile(), print);
        plugin = (SolviRia) server.loadPlugin(TestServer.class.getClassLoader());
        console = new Console(server, print);
    }

    /** Runs the lines one a tick (and the waits they ask for), then one tick more; returns what was printed. */
    public String run(String... lines) {
        out.reset();
        for (String line : lines) {
            int wait = console.execute(line);
            for (int i = 0; i <= wait; i++) server.tick();
        }
        server.tick();
        return out.toString(StandardCharsets.UTF_8);
    }

    /** The uuid printed by a spawn line. */
    public String spawn(String line) {
        String printed = run(line);
        return printed.substring(printed.lastIndexOf(' ') + 1).strip();
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
