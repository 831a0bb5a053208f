package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for Bukkit's PluginManager: registers listeners and calls their handlers by priority. */
public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info) {}

    private final Map<Class<?>, List<Handler>> handlers = new HashMap<>();

    /** Every public @EventHandler method of the listener that takes one event. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Unlike Bukkit, registering for a disabled plugin doesn't throw, and only public methods
        // are scanned, not also the listener's own non-public handlers.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            // Bukkit logs an error for a bad handler signature; here such a method is skipped
            // silently.
            if (info == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            List<Handler> list = handlers.computeIfAbsent(m.getParameterTypes()[0], k -> new ArrayList<>());
            list.add(new Handler(plugin, listener, m, info));
            list.sort(Comparator.comparing(h -> h.info().priority()));
        }
    }

    /** Handlers registered for exactly the event's class, LOWEST first; cancelled events skip ignoreCancelled ones. */
    public void callEvent(Event event) {
        for (Handler h : new ArrayList<>(handlers.getOrDefault(event.getClass(), List.of()))) {
            if (!h.plugin().isEnabled()) continue;
            if (h.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                Throwable cause = e instanceof InvocationTargetException ite ? ite.getCause() : e;
                h.plugin().getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + h.plugin().getName(), cause);
            }
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin jp) jp.setEnabled(false);
        handlers.values().forEach(list -> list.removeIf(h -> h.plugin() == plugin));
        plugin.getServer().getScheduler().cancelTasks(plugin);
    }
}
