/* Stand-in for the game server API (org.bukkit): replaces the real server's type of this name; only the members the plug-in calls. */
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.map.MapView;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the running server, which the host sets. */
public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static void setServer(Server value) { server = value; }
    public static Server getServer() { return server; }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static ServicesManager getServicesManager() { return server.getServicesManager(); }
    public static MapView createMap(World world) { return server.createMap(world); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static String getName() { return server.getName(); }
    public static String getVersion() { return server.getVersion(); }
    public static String getBukkitVersion() { return server.getBukkitVersion(); }
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
}
