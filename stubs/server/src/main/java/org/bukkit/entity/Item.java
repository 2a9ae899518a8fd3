/* Stand-in for the game server API (org.bukkit): replaces the real server's type of this name; only the members the plug-in calls. */
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** A dropped item in the world. */
public interface Item {
    ItemStack getItemStack();
}
