/* Stand-in for the game server API (org.bukkit): replaces the real server's type of this name; only the members the plug-in calls. */
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import java.util.Map;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.event.Event;

public class InventoryDragEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final HumanEntity whoClicked;
    private final ItemStack oldCursor;
    private final Map<Integer, ItemStack> newItems;
    private boolean cancelled;

    public InventoryDragEvent(InventoryView view, HumanEntity whoClicked, ItemStack oldCursor, Map<Integer, ItemStack> newItems) {
        this.view = view;
        this.whoClicked = whoClicked;
        this.oldCursor = oldCursor;
        this.newItems = newItems;
    }

    public InventoryView getView() { return view; }
    public HumanEntity getWhoClicked() { return whoClicked; }
    public ItemStack getOldCursor() { return oldCursor; }
    /**
     * Gives out the constructor's map itself, while Bukkit returns an unmodifiable view of it.
     */
    public Map<Integer, ItemStack> getNewItems() { return newItems; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
