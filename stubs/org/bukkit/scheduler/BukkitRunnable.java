// Stand-in for the Bukkit API, written for this project: only the members MelveRex calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {

    public void runTask(JavaPlugin plugin) {
        plugin.getServer().getScheduler().schedule(this, false, 0, 0);
    }

    public void runTaskAsynchronously(JavaPlugin plugin) {
        plugin.getServer().getScheduler().schedule(this, true, 0, 0);
    }

    public void runTaskTimerAsynchronously(JavaPlugin plugin, long delay, long period) {
        plugin.getServer().getScheduler().schedule(this, true, delay, period);
    }
}
