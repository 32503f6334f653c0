// Stand-in for the server API: runs plug-in tasks as the host ticks (a delay of 0 means the next
// tick, as on a real server).
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long now;

    public BukkitTask runTask(Plugin plugin, Runnable r) { return runTaskLater(plugin, r, 1); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable r, long delay) { return add(r, delay, 0); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable r, long delay, long period) { return add(r, delay, period); }

    private BukkitTask add(Runnable r, long delay, long period) {
        BukkitTask t = new BukkitTask(r, now + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }

    /** Runs every task due at the next tick; a failing task is reported and the rest go on. */
    public void tick() {
        now++;
        for (BukkitTask t : new ArrayList<>(tasks)) {
            if (t.isCancelled() || t.next > now) continue;
            try { t.body.run(); } catch (Throwable e) { Bukkit.getServer().report(e); }
            if (t.period > 0) t.next = now + t.period; else t.cancel();
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }
}
