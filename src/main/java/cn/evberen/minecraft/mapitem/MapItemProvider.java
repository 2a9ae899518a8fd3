/*
 * Contract for building an item that shows a MapView and for delivering an item to a player.
 */
package cn.evberen.minecraft.mapitem;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.map.MapView;

public interface MapItemProvider {
    ItemStack createMapItem(MapView mapView);

    void giveItem(Player player, ItemStack item);
}
