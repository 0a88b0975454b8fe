/* Stand-in for the Bukkit API (no registry serves it): only the members this project calls. Timers run on the stand-in console's clock at 20 ticks a second. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

import standin.Console;

public abstract class BukkitRunnable implements Runnable {
    private static final long MILLIS_PER_TICK = 50;
    private Console.Task task;

    public synchronized void runTaskTimer(Plugin plugin, long delay, long period) {
        task = Console.schedule(this, delay * MILLIS_PER_TICK, period * MILLIS_PER_TICK);
    }

    public synchronized void cancel() {
        task.cancel();
    }
}
