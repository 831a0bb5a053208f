package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the server's start: loads every jar in <dir>/plugins through its plugin.yml, then runs
 * 20 ticks a second, taking one console line a tick from standard input. At end of input it runs a
 * few more ticks, saves, disables the plugins and exits.
 */
public final class Main {
    private static final String EOF = new String("EOF");

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        File root = new File(args.length > 0 ? args[0] : "run");
        CraftServer server = new CraftServer(root, System.out);
        File[] jars = new File(root, "plugins").listFiles((d, n) -> n.endsWith(".jar"));
        if (jars != null) {
            for (File jar : jars) server.loadPlugin(new URLClassLoader(new URL[]{jar.toURI().toURL()}, Main.class.getClassLoader()));
        }
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.put(l);
            } catch (Exception ignored) {
            }
            lines.add(EOF);
        });
        reader.setDaemon(true);
        reader.start();
        Console console = new Console(server, System.out);
        int wait = 0;
        while (true) {
            long start = System.nanoTime();
            server.tick();
            if (wait > 0) {
                wait--;
            } else {
                String line = lines.poll();
                if (line == EOF) break;
                if (line != null) wait = console.execute(line);
            }
            Thread.sleep(Math.max(0, 50 - (System.nanoTime() - start) / 1_000_000));
        }
        for (int i = 0; i < 20; i++) server.tick();
        server.shutdown();
        System.exit(0);
    }
}
