/* Stand-in for the game server API (org.bukkit): replaces the real server's type of this name; only the members the plug-in calls. */
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

/** Meta of a filled map: the map view it shows. */
public interface MapMeta extends ItemMeta {
    boolean hasMapId();
    int getMapId();
    MapView getMapView();
    void setMapView(MapView view);
}
