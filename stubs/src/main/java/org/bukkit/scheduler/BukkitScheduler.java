package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/** Stand-in for Bukkit's scheduler: tasks run on the server's ticks, on the main thread. */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    /** Runs on the next tick. */
    public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskTimer(plugin, task, 1, 0); }

    /** First run after delay ticks (at least one), then every period ticks when period is positive. */
    public synchronized BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask t = new BukkitTask(plugin, task, currentTick + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }

    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(t -> {
            if (t.owner == plugin) t.cancelled = true;
            return t.cancelled;
        });
    }

    /** One server tick: every task that is due runs once. */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(t -> t.cancelled);
            for (BukkitTask t : tasks) if (t.nextTick <= currentTick) due.add(t);
        }
        for (BukkitTask t : due) {
            if (t.cancelled) continue;
            try {
                t.task.run();
            } catch (RuntimeException e) {
                t.owner.getLogger().log(Level.WARNING, "Task of " + t.owner.getName() + " failed", e);
            }
            synchronized (this) {
                if (t.period > 0) t.nextTick = currentTick + t.period; else t.cancelled = true;
            }
        }
    }
}
