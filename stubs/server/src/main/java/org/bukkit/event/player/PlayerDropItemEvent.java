/* Stand-in for the game server API (org.bukkit): replaces the real server's type of this name; only the members the plug-in calls. */
package org.bukkit.event.player;

import org.bukkit.event.Cancellable;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerDropItemEvent extends Event implements Cancellable {
    private final Player player;
    private final Item itemDrop;
    private boolean cancelled;

    public PlayerDropItemEvent(Player player, Item itemDrop) {
        this.player = player;
        this.itemDrop = itemDrop;
    }

    public Player getPlayer() { return player; }
    public Item getItemDrop() { return itemDrop; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
