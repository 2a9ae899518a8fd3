/* Stand-in for the game server API (org.bukkit): replaces the real server's type of this name; only the members the plug-in calls. */
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.event.Event;

public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final HumanEntity whoClicked;
    private final int rawSlot;
    private final ItemStack currentItem;
    private final ItemStack cursor;
    private final int hotbarButton;
    private boolean cancelled;

    /**
     * The current item and cursor stay as given to this constructor, while Bukkit reads both from
     * the view each time they are asked for.
     */
    public InventoryClickEvent(InventoryView view, HumanEntity whoClicked, int rawSlot, ItemStack currentItem, ItemStack cursor, int hotbarButton) {
        this.view = view;
        this.whoClicked = whoClicked;
        this.rawSlot = rawSlot;
        this.currentItem = currentItem;
        this.cursor = cursor;
        this.hotbarButton = hotbarButton;
    }

    public InventoryView getView() { return view; }
    public HumanEntity getWhoClicked() { return whoClicked; }
    public int getRawSlot() { return rawSlot; }
    public ItemStack getCurrentItem() { return currentItem; }
    public ItemStack getCursor() { return cursor; }
    public int getHotbarButton() { return hotbarButton; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
