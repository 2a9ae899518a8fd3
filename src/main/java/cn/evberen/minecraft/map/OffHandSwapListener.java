package cn.evberen.minecraft.map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;

/**
 * Keeps the QR map out of the off hand. XPayPlugin loads this class by name, only once
 * PlayerSwapHandItemsEvent is known to exist.
 */
public final class OffHandSwapListener implements Listener {
    private final QrMapManager sessions;

    public OffHandSwapListener(QrMapManager sessions) {
        this.sessions = sessions;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        if (sessions.holdsQrStack(event.getPlayer(), event.getMainHandItem(), event.getOffHandItem())) event.setCancelled(true);
    }
}
