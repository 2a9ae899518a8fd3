/* Stand-in host for the game server (not the real server): inventories behind org.bukkit.inventory. */
package stub.host;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Slots of items (null when empty) with the holder and title given at creation. */
public class HostInventory implements Inventory {
    private final ItemStack[] items;
    private InventoryHolder holder;
    private final String title;

    public HostInventory(InventoryHolder holder, int size, String title) {
        this.items = new ItemStack[size];
        this.holder = holder;
        this.title = title;
    }

    public String getTitle() { return title; }
    @Override public int getSize() { return items.length; }
    @Override public ItemStack getItem(int slot) { return items[slot]; }
    @Override public void setItem(int slot, ItemStack item) { items[slot] = item; }
    @Override public InventoryHolder getHolder() { return holder; }

    /** Fills similar stacks up to 64 first, then empty slots. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... added) {
        HashMap<Integer, ItemStack> rest = new HashMap<>();
        for (int index = 0; index < added.length; index++) {
            ItemStack item = added[index].clone();
            // Stacks are filled only up to 64 for every type; the server stops at the item's own
            // maximum stack size.
            for (int slot = 0; slot < items.length && item.getAmount() > 0; slot++) {
                if (items[slot] != null && items[slot].isSimilar(item) && items[slot].getAmount() < 64) {
                    int moved = Math.min(item.getAmount(), 64 - items[slot].getAmount());
                    items[slot].setAmount(items[slot].getAmount() + moved);
                    item.setAmount(item.getAmount() - moved);
                }
            }
            for (int slot = 0; slot < items.length && item.getAmount() > 0; slot++) {
                if (isEmpty(items[slot])) {
                    // The whole remainder goes into one empty slot, even above 64; the server puts
                    // at most a full stack in each empty slot.
                    items[slot] = item;
                    item = item.clone();
                    item.setAmount(0);
                }
            }
            if (item.getAmount() > 0) rest.put(index, item);
        }
        return rest;
    }

    static boolean isEmpty(ItemStack item) {
        return item == null || item.getType() == Material.AIR || item.getAmount() <= 0;
    }

    /** Prints the filled slots under a heading, leaving out fillers (items named blank). */
    void print(String heading) {
        Host.out(heading);
        for (int slot = 0; slot < items.length; slot++) {
            String name = isEmpty(items[slot]) ? null : items[slot].getItemMeta().getDisplayName();
            if (!isEmpty(items[slot]) && (name == null || !name.isBlank())) Host.out("  " + slot + ": " + Host.plain(items[slot].toString()));
        }
    }

    /** A player's 36 slots (0-8 the hotbar), the held slot and the off hand. */
    public static class PlayerInv extends HostInventory implements PlayerInventory {
        private int heldSlot;
        private ItemStack offHand;

        public PlayerInv(InventoryHolder holder) {
            super(holder, 36, "Inventory");
        }

        void setHolder(InventoryHolder holder) { ((HostInventory) this).holder = holder; }
        /**
         * Any slot number is kept; the server rejects slots outside 0-8.
         */
        public void setHeldItemSlot(int slot) { heldSlot = slot; }
        @Override public int getHeldItemSlot() { return heldSlot; }
        @Override public ItemStack getItemInOffHand() { return offHand; }
        @Override public void setItemInOffHand(ItemStack item) { offHand = item; }
    }
}
