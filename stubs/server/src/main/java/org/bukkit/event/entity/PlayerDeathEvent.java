/* Stand-in for the game server API (org.bukkit): replaces the real server's type of this name; only the members the plug-in calls. */
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.event.Event;

public class PlayerDeathEvent extends Event {
    private final Player entity;
    private final List<ItemStack> drops;
    private final boolean keepInventory;

    public PlayerDeathEvent(Player entity, List<ItemStack> drops, boolean keepInventory) {
        this.entity = entity;
        this.drops = drops;
        this.keepInventory = keepInventory;
    }

    public Player getEntity() { return entity; }
    public List<ItemStack> getDrops() { return drops; }
    public boolean getKeepInventory() { return keepInventory; }
}
