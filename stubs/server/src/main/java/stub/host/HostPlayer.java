/* Stand-in host for the game server (not the real server): the player behind org.bukkit.entity.Player. */
package stub.host;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;

/**
 * A player on the host. Its actions (click, hold, drop, swap, die) fire the events a client would
 * cause; call them on the main thread. Every chat line it receives is kept in chat().
 */
public final class HostPlayer implements Player {
    private final HostServer server;
    private final String name;
    private final UUID id;
    private final HostInventory.PlayerInv inventory;
    private final HostInventory crafting;
    private final List<String> chat = new CopyOnWriteArrayList<>();
    private volatile boolean online = true;
    private Inventory openTop;

    HostPlayer(HostServer server, String name, UUID id, HostInventory.PlayerInv inventory) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.inventory = inventory == null ? new HostInventory.PlayerInv(this) : inventory;
        this.inventory.setHolder(this);
        // The top of the player's own inventory screen: crafting grid and armour, raw slots 0-8.
        this.crafting = new HostInventory(this, 9, "Crafting");
    }

    /** Chat lines received, as sent (with colour codes). */
    public List<String> chat() { return chat; }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { return online; }
    void setOnline(boolean value) { online = value; }
    @Override public boolean isOp() { return server.isOp(id); }
    @Override public void setOp(boolean op) { server.setOp(id, op); }
    @Override public boolean hasPermission(String permission) { return server.hasPermission(this, permission); }
    @Override public Location getLocation() { return new Location(getWorld(), 0, 64, 0); }
    @Override public World getWorld() { return server.getWorld(); }
    @Override public HostInventory.PlayerInv getInventory() { return inventory; }
    @Override public void updateInventory() { }

    @Override
    public void sendMessage(String message) {
        if (message == null) return;
        chat.add(message);
        Host.out("[" + name + " chat] " + Host.plain(message));
    }

    /** Component chat arrives as legacy text followed by the links it opens. */
    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {
                Set<String> links = new LinkedHashSet<>();
                for (BaseComponent component : components) {
                    if (component.getClickEvent() != null) links.add(component.getClickEvent().getValue());
                }
                StringBuilder line = new StringBuilder(BaseComponent.toLegacyText(components));
                for (String link : links) line.append(" <").append(link).append('>');
                HostPlayer.this.sendMessage(line.toString());
            }
        };
    }

    @Override
    public InventoryView getOpenInventory() {
        Inventory top = openTop != null ? openTop : crafting;
        return () -> top;
    }

    /** Closes the menu that is open (with its close event) and opens this one. */
    @Override
    public InventoryView openInventory(Inventory menu) {
        closeInventory();
        openTop = menu;
        Host.out("[" + name + " menu] opened \"" + Host.plain(((HostInventory) menu).getTitle()) + "\" (" + menu.getSize() + " slots)");
        return getOpenInventory();
    }

    @Override
    public void closeInventory() {
        if (openTop == null) return;
        InventoryView view = getOpenInventory();
        openTop = null;
        server.callEvent(new InventoryCloseEvent(this, view));
    }

    /**
     * Clicks a raw slot of the open view: the menu's slots first, then slots 9-35 of the own
     * inventory, then the hotbar. hotbarKey is the number key held (0-8), or -1.
     */
    public InventoryClickEvent click(int rawSlot, int hotbarKey) {
        InventoryView view = getOpenInventory();
        int topSize = view.getTopInventory().getSize();
        int own = rawSlot - topSize < 27 ? rawSlot - topSize + 9 : rawSlot - topSize - 27;
        ItemStack current = rawSlot < topSize ? view.getTopInventory().getItem(rawSlot) : inventory.getItem(own);
        InventoryClickEvent event = new InventoryClickEvent(view, this, rawSlot, current, null, hotbarKey);
        server.callEvent(event);
        Host.out("[" + name + " click] slot " + rawSlot + (event.isCancelled() ? " cancelled" : " allowed"));
        return event;
    }

    public PlayerItemHeldEvent hold(int slot) {
        PlayerItemHeldEvent event = new PlayerItemHeldEvent(this);
        server.callEvent(event);
        if (!event.isCancelled()) inventory.setHeldItemSlot(slot);
        Host.out("[" + name + "] holds slot " + inventory.getHeldItemSlot());
        return event;
    }

    /** Drops the held item; a cancelled drop puts it back. Returns null when the hand is empty. */
    public PlayerDropItemEvent drop() {
        int slot = inventory.getHeldItemSlot();
        ItemStack held = inventory.getItem(slot);
        if (HostInventory.isEmpty(held)) return null;
        inventory.setItem(slot, null);
        PlayerDropItemEvent event = new PlayerDropItemEvent(this, () -> held);
        server.callEvent(event);
        if (event.isCancelled()) {
            inventory.setItem(slot, held);
            Host.out("[" + name + "] drop cancelled");
        } else {
            server.getWorld().dropItemNaturally(getLocation(), held);
        }
        return event;
    }

    /** Swaps the held item and the off hand unless the event is cancelled. */
    public PlayerSwapHandItemsEvent swap() {
        int slot = inventory.getHeldItemSlot();
        ItemStack main = inventory.getItem(slot);
        ItemStack off = inventory.getItemInOffHand();
        PlayerSwapHandItemsEvent event = new PlayerSwapHandItemsEvent(this, off, main);
        server.callEvent(event);
        if (!event.isCancelled()) {
            inventory.setItem(slot, off);
            inventory.setItemInOffHand(main);
        }
        Host.out("[" + name + "] swap " + (event.isCancelled() ? "cancelled" : "done"));
        return event;
    }

    /** Dies: without keepInventory the inventory is emptied and the event's drops fall to the ground. */
    public PlayerDeathEvent die(boolean keepInventory) {
        closeInventory();
        List<ItemStack> drops = new ArrayList<>();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (!HostInventory.isEmpty(inventory.getItem(slot))) drops.add(inventory.getItem(slot).clone());
        }
        if (!HostInventory.isEmpty(inventory.getItemInOffHand())) drops.add(inventory.getItemInOffHand().clone());
        PlayerDeathEvent event = new PlayerDeathEvent(this, drops, keepInventory);
        server.callEvent(event);
        Host.out("[" + name + "] died");
        if (!keepInventory) {
            for (int slot = 0; slot < inventory.getSize(); slot++) inventory.setItem(slot, null);
            inventory.setItemInOffHand(null);
            for (ItemStack drop : event.getDrops()) server.getWorld().dropItemNaturally(getLocation(), drop);
        }
        return event;
    }

    /** Saves the held map, as its renderers draw it for this player, to a PNG file. */
    public File saveMap(File file) throws IOException {
        ItemStack held = inventory.getItem(inventory.getHeldItemSlot());
        ItemMeta meta = held == null ? null : held.getItemMeta();
        if (!(meta instanceof MapMeta) || ((MapMeta) meta).getMapView() == null) throw new IllegalStateException(name + " holds no map");
        ((HostMapView) ((MapMeta) meta).getMapView()).savePng(this, file);
        Host.out("[" + name + "] map #" + ((MapMeta) meta).getMapId() + " saved to " + file);
        return file;
    }

    public void printInventory() {
        inventory.print("[" + name + " inventory] held slot " + inventory.getHeldItemSlot()
                + (HostInventory.isEmpty(inventory.getItemInOffHand()) ? "" : ", off hand: " + Host.plain(inventory.getItemInOffHand().toString())));
        if (openTop != null) ((HostInventory) openTop).print("[" + name + " menu] \"" + Host.plain(((HostInventory) openTop).getTitle()) + "\"");
    }
}
