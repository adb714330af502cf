/* Stand-in for the Paper server's API, written for this project from the plug-in's calls. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Runs [task] on the next server tick. */
    void runTask(Plugin plugin, Runnable task);
}
