/*
 * Shows a map item in a player's held hotbar slot for a limited time and puts the player's
 * original item back afterwards. startSession must run on the main thread: it swaps the map into
 * the slot, stores a MapSession keyed by player UUID in sessions, and schedules a timeout. Event
 * handlers keep the map from being moved or thrown away, and the session ends on timeout, quit,
 * death, drop or an explicit call. A drop also adds the session key to blockedKeys until a timer,
 * tryUnblockKey, unblockKey or endAllSessions removes it.
 */
package cn.evberen.minecraft.map;

import cn.evberen.minecraft.gift.RechargeConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class QrMapManager implements Listener {
    private final JavaPlugin plugin;
    private final RechargeConfig messages;
    /**
     * At most one session per player; each entry is removed exactly once, through endSession or
     * onDeath, which lets scheduled tasks detect a stale session by identity.
     */
    private final Map<UUID, MapSession> sessions = new HashMap<UUID, MapSession>();
    private final Set<String> blockedKeys = new HashSet<String>();

    public QrMapManager(JavaPlugin plugin, RechargeConfig messages) {
        this.plugin = plugin;
        this.messages = messages;
    }

    public boolean hasSession(Player player) {
        return sessions.containsKey(player.getUniqueId());
    }

    /**
     * Throws instead of replacing an existing session, so the first session's saved original item
     * can never be overwritten and lost.
     */
    public void startSession(Player player, ItemStack mapItem, String key, int timeoutSeconds) {
        requireMainThread();
        if (!player.isOnline()) throw new IllegalStateException("player is offline");
        if (sessions.containsKey(player.getUniqueId())) throw new IllegalStateException("player already has an active QR map");

        int slot = player.getInventory().getHeldItemSlot();
        // A null or AIR slot is saved as null, meaning there is nothing to restore.
        ItemStack original = cloneUnlessEmpty(player.getInventory().getItem(slot));
        // The session keeps this clone, so the caller's stack can change later without affecting
        // which items count as the map.
        ItemStack display = mapItem.clone();
        player.getInventory().setItem(slot, display);
        MapSession session = new MapSession(player.getUniqueId(), key, slot, original, display);
        sessions.put(player.getUniqueId(), session);
        session.taskId = Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
            public void run() {
                // Skips a session that already ended another way, or a newer session for the same
                // player.
                if (sessions.get(session.playerId) != session) return;
                endSession(session, true);
                if (player.isOnline()) sendIfPresent(player, messages.getMessage("qr.expired", "%prefix%&e订单已超时，二维码地图已回收。原手持物品已恢复。", new String[0]));
            }
        }, Math.max(1L, timeoutSeconds) * 20L);
        player.updateInventory();
    }

    public void endSessionsByKey(String key) {
        requireMainThread();
        List<MapSession> matches = new ArrayList<MapSession>();
        // Matches are collected first because endSession removes entries from sessions, which must
        // not happen while iterating over its values.
        for (MapSession session : sessions.values()) if (session.key.equals(key)) matches.add(session);
        for (MapSession session : matches) endSession(session, true);
    }

    public void endAllSessions() {
        requireMainThread();
        for (MapSession session : new ArrayList<MapSession>(sessions.values())) endSession(session, true);
        blockedKeys.clear();
    }

    public boolean tryUnblockKey(String key) {
        requireMainThread();
        return blockedKeys.remove(key);
    }

    public void unblockKey(String key) {
        requireMainThread();
        blockedKeys.remove(key);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onItemHeld(PlayerItemHeldEvent event) {
        // Stops the player from scrolling away from the slot that shows the map.
        if (sessions.containsKey(event.getPlayer().getUniqueId())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onItemDrop(PlayerDropItemEvent event) {
        final MapSession session = sessions.get(event.getPlayer().getUniqueId());
        // Only drops of the session's map are handled. The listener does not set ignoreCancelled,
        // so even a drop that an earlier handler cancelled still ends the session.
        if (session == null || !matchesSession(session, event.getItemDrop().getItemStack())) return;
        // Cancelling keeps the map in the inventory instead of letting it fall into the world.
        event.setCancelled(true);
        // Several drop events can fire before the deferred task runs; this flag makes sure only
        // one ending task is scheduled.
        if (session.dropHandled) return;
        session.dropHandled = true;
        // The session is ended on a later tick instead of inside the drop handler.
        Bukkit.getScheduler().runTask(plugin, new Runnable() {
            public void run() {
                if (sessions.get(session.playerId) != session) return;
                Player player = Bukkit.getPlayer(session.playerId);
                blockedKeys.add(session.key);
                endSession(session, true);
                if (player != null && player.isOnline()) sendIfPresent(player, messages.getMessage("qr.exited", "%prefix%&e已退出二维码显示，原手持物品已恢复。", new String[0]));
                // The key stays blocked for 61 minutes after the player dropped the map.
                Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
                    public void run() { blockedKeys.remove(session.key); }
                }, 20L * 60L * 61L);
            }
        });
    }

    /**
     * True if either stack is the map of the player's active session. Returns false when the
     * player has no session.
     */
    public boolean holdsQrStack(Player player, ItemStack current, ItemStack replacement) {
        MapSession session = sessions.get(player.getUniqueId());
        return session != null && (matchesSession(session, current) || matchesSession(session, replacement));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        MapSession session = sessions.get(event.getWhoClicked().getUniqueId());
        if (session == null) return;
        // getHotbarButton is -1 unless a number key was pressed. Pressing the key for the map's
        // slot would swap the map out, so that is cancelled as well.
        if (matchesSession(session, event.getCurrentItem()) || matchesSession(session, event.getCursor()) || event.getHotbarButton() == session.slot) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent event) {
        MapSession session = sessions.get(event.getWhoClicked().getUniqueId());
        if (session == null) return;
        // Uses the stack as it was on the cursor before the drag, because that is the stack being
        // spread across slots.
        if (matchesSession(session, event.getOldCursor())) {
            event.setCancelled(true);
            return;
        }
        for (ItemStack item : event.getNewItems().values()) {
            if (matchesSession(session, item)) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // MONITOR priority ends the session after other plugins have seen the quit, while the
        // player can still be looked up to restore the item.
        MapSession session = sessions.get(event.getPlayer().getUniqueId());
        if (session != null) endSession(session, true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDeath(PlayerDeathEvent event) {
        // The session is removed here directly rather than through endSession, because the
        // original item must go into the death drops instead of back into the inventory.
        MapSession session = sessions.remove(event.getEntity().getUniqueId());
        if (session == null) return;
        cancelTimeout(session);
        // Map copies are taken out of the drop list so they never reach the world.
        removeSimilar(event.getDrops(), session.mapItem);
        removeMapItems(event.getEntity(), session);
        if (event.getKeepInventory()) {
            // With keepInventory, the slot is filled with the original item, or emptied if the
            // slot held nothing.
            event.getEntity().getInventory().setItem(session.slot, cloneUnlessEmpty(session.heldItem));
        } else if (session.heldItem != null) {
            event.getDrops().add(session.heldItem.clone());
            event.getEntity().getInventory().setItem(session.slot, null);
        }
    }

    /**
     * The remove-and-compare makes a repeated call for the same session do nothing. If the player
     * is offline, the session is still discarded, but no items are restored.
     */
    private void endSession(MapSession session, boolean cancelTask) {
        if (sessions.remove(session.playerId) != session) return;
        if (cancelTask) cancelTimeout(session);
        Player player = Bukkit.getPlayer(session.playerId);
        if (player == null) return;
        removeMapItems(player, session);
        // If the held slot is empty once the map is gone, the original item goes back into that
        // slot. Otherwise the original item is added to the inventory, and anything that does not
        // fit is dropped at the player's feet.
        if (isEmptyStack(player.getInventory().getItem(session.slot))) {
            player.getInventory().setItem(session.slot, cloneUnlessEmpty(session.heldItem));
        } else if (session.heldItem != null) {
            for (ItemStack item : player.getInventory().addItem(session.heldItem.clone()).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), item);
            }
        }
        player.updateInventory();
    }

    private static void removeMapItems(Player player, MapSession session) {
        for (int i = 0; i < player.getInventory().getSize(); i++) {
            // Every slot holding a copy of the map is cleared, not only the session slot.
            if (matchesSession(session, player.getInventory().getItem(i))) player.getInventory().setItem(i, null);
        }
        clearOffHand(player, session);
    }

    // Off-hand methods are looked up reflectively; servers without them are skipped silently.
    private static void clearOffHand(Player player, MapSession session) {
        try {
            Object offHand = player.getInventory().getClass().getMethod("getItemInOffHand").invoke(player.getInventory());
            if (!(offHand instanceof ItemStack) || !matchesSession(session, (ItemStack) offHand)) return;
            player.getInventory().getClass().getMethod("setItemInOffHand", ItemStack.class).invoke(player.getInventory(), (ItemStack) null);
        } catch (final ReflectiveOperationException ignored) {
        } catch (final LinkageError ignored) {
        }
    }

    private static void removeSimilar(List<ItemStack> drops, ItemStack item) {
        for (Iterator<ItemStack> iterator = drops.iterator(); iterator.hasNext();) {
            ItemStack drop = iterator.next();
            if (drop != null && drop.isSimilar(item)) iterator.remove();
        }
    }

    /**
     * isSimilar ignores stack size, so a split or merged map stack still counts as the session's
     * map.
     */
    private static boolean matchesSession(MapSession session, ItemStack item) { return item != null && item.isSimilar(session.mapItem); }
    private static ItemStack cloneUnlessEmpty(ItemStack item) { return isEmptyStack(item) ? null : item.clone(); }
    /**
     * A stack with a type but an amount of zero or less also counts as empty.
     */
    private static boolean isEmptyStack(ItemStack item) { return item == null || item.getType() == Material.AIR || item.getAmount() <= 0; }

    private void cancelTimeout(MapSession session) {
        // A taskId of -1 means no timeout is pending. Resetting it makes a second cancel a no-op.
        if (session.taskId >= 0) Bukkit.getScheduler().cancelTask(session.taskId);
        session.taskId = -1;
    }

    private static void requireMainThread() {
        if (!Bukkit.isPrimaryThread()) throw new IllegalStateException("QR inventory work must run on main thread");
    }

    private static void sendIfPresent(Player player, String message) {
        if (message == null || message.isEmpty()) return;
        player.sendMessage(message);
    }

    /**
     * State for one player's display. heldItem is null when the slot was empty, and taskId holds
     * the pending timeout task or -1.
     */
    private static final class MapSession {
        private final UUID playerId;
        private final String key;
        private final int slot;
        private final ItemStack heldItem;
        private final ItemStack mapItem;
        private int taskId = -1;
        private boolean dropHandled;

        private MapSession(UUID playerId, String key, int slot, ItemStack heldItem, ItemStack mapItem) {
            this.playerId = playerId;
            this.key = key;
            this.slot = slot;
            this.heldItem = heldItem;
            this.mapItem = mapItem;
        }
    }

}
