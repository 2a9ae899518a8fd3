/* Stand-in for the game server API (org.bukkit): replaces the real server's type of this name; only the members the plug-in calls. */
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    int getHeldItemSlot();
    ItemStack getItemInOffHand();
    void setItemInOffHand(ItemStack item);
}
