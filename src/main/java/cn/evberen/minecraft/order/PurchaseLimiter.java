/*
 * Caps how many orders a player may hold. It adds in-memory reservations, keyed by lower-cased
 * player UUID and request fingerprint, to the count of orders the store reports for that player.
 * Both methods are synchronized on the limiter, so a check and the reservation that follows it
 * happen together. A reservation lasts until release removes it.
 */
package cn.evberen.minecraft.order;

import cn.evberen.minecraft.storage.OrderStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class PurchaseLimiter {
    private final OrderStore store;
    private final Map<String, Set<String>> reservations =
            new HashMap<String, Set<String>>();

    public PurchaseLimiter(OrderStore store) {
        this.store = store;
    }

    /**
     * Reserving a fingerprint the player already holds returns true without counting it again.
     * Example: a store count of 2 plus 1 pending gives 3, so with a maximum of 3 a new fingerprint
     * is refused.
     */
    public synchronized boolean tryReserve(String playerUuid, String fingerprint, int maxOrders) {
        String player = playerUuid.toLowerCase(Locale.ROOT);
        Set<String> pending = reservations.get(player);
        if (pending != null && pending.contains(fingerprint)) {
            return true;
        }
        int current = store.countOrdersForPlayer(player) + (pending == null ? 0 : pending.size());
        if (current >= maxOrders) {
            return false;
        }
        if (pending == null) {
            pending = new HashSet<String>();
            reservations.put(player, pending);
        }
        pending.add(fingerprint);
        return true;
    }

    public synchronized void release(String playerUuid, String fingerprint) {
        String player = playerUuid.toLowerCase(Locale.ROOT);
        Set<String> pending = reservations.get(player);
        if (pending == null) {
            return;
        }
        pending.remove(fingerprint);
        // Removes the empty set so the map does not keep an entry for every player who ever
        // reserved.
        if (pending.isEmpty()) {
            reservations.remove(player);
        }
    }
}
