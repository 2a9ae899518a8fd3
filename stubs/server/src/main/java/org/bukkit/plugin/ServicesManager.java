/* Stand-in for the game server API (org.bukkit): replaces the real server's type of this name; only the members the plug-in calls. */
package org.bukkit.plugin;

/** Services plug-ins offer each other, by interface. */
public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
    void unregister(Class<?> service, Object provider);
    /** The provider of the highest priority, or null. */
    <T> T load(Class<T> service);
}
