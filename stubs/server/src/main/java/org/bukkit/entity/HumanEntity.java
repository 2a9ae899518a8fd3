/* Stand-in for the game server API (org.bukkit): replaces the real server's type of this name; only the members the plug-in calls. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends CommandSender, InventoryHolder {
    UUID getUniqueId();
    PlayerInventory getInventory();
    InventoryView getOpenInventory();
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
}
