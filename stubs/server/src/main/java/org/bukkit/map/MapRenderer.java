/* Stand-in for the game server API (org.bukkit): replaces the real server's type of this name; only the members the plug-in calls. */
package org.bukkit.map;

import org.bukkit.entity.Player;

/** Draws a map for a player. The host keeps a canvas per map and player, so every renderer is contextual. */
public abstract class MapRenderer {
    public MapRenderer() {
    }

    public MapRenderer(boolean contextual) {
    }

    public abstract void render(MapView map, MapCanvas canvas, Player player);
}
