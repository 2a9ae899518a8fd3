/* Stand-in for the game server API (org.bukkit): replaces the real server's type of this name; only the members the plug-in calls. */
package org.bukkit.map;

import java.awt.Image;

/** The 128x128 palette pixels a renderer draws on. */
public interface MapCanvas {
    void setPixel(int x, int y, byte color);
    void drawImage(int x, int y, Image image);
}
