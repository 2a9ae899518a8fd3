/* Stand-in for the game server API (org.bukkit): replaces the real server's type of this name; only the members the plug-in calls. */
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();
    void cancel();
}
