// Stand-in for the server API: a scheduled task, run when the host's tick reaches it.
package org.bukkit.scheduler;

public class BukkitTask {
    final Runnable body;
    final long period;
    long next;
    private boolean cancelled;

    BukkitTask(Runnable body, long next, long period) {
        this.body = body;
        this.next = next;
        this.period = period;
    }

    public void cancel() { cancelled = true; }
    public boolean isCancelled() { return cancelled; }
}
