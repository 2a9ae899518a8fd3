/*
 * Receives a promotion token that the client sends on the MCXPAY plugin channel and reports it as
 * an automatic binding for that player. A message must be exactly 43 bytes long and contain only
 * letters, digits, '_' or '-'. Each player can trigger at most one report every 10 seconds.
 * Leaving the server clears the player's limiter entry. register and unregister attach and detach
 * both the channel listener and the event listener together.
 */
package cn.evberen.minecraft.promotion;

import cn.evberen.minecraft.api.ApiCallback;
import cn.evberen.minecraft.api.ApiException;
import cn.evberen.minecraft.api.XPayApiClient;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

public final class PromotionListener implements Listener, PluginMessageListener {
    public static final String CHANNEL = "MCXPAY";

    private final JavaPlugin plugin;
    private final XPayApiClient apiClient;
    /**
     * Maps each player to the earliest time, in milliseconds, at which their next token is
     * accepted.
     */
    private final Map<UUID, Long> nextAllowedTimes = new HashMap<UUID, Long>();

    public PromotionListener(JavaPlugin plugin, XPayApiClient apiClient) {
        this.plugin = plugin;
        this.apiClient = apiClient;
    }

    @Override
    public void onPluginMessageReceived(String channel, final Player player, byte[] message) {
        if (!CHANNEL.equals(channel) || message.length != 43) {
            return;
        }
        String token = new String(message, StandardCharsets.US_ASCII);
        if (!token.matches("[A-Za-z0-9_-]{43}")) {
            return;
        }
        final UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        Long nextAllowed = nextAllowedTimes.get(uuid);
        if (nextAllowed != null && now < nextAllowed) {
            return;
        }
        // The next allowed time is stored before the request is sent, so a failed report still
        // blocks retries. If a token is accepted at t=0, another at 9999 ms is dropped, and one at
        // 10000 ms is accepted.
        nextAllowedTimes.put(uuid, now + 10_000L);

        PromotionBindingRequest body = new PromotionBindingRequest();
        body.playerUuid = uuid;
        body.playerName = player.getName();
        body.action = "auto";
        body.channelToken = token;
        body.actor = "client";
        apiClient.reportPromotionBinding(body, new ApiCallback<Map<String, Object>>() {
            // A successful report needs no action on the server side.
            @Override
            public void onSuccess(Map<String, Object> response) {
            }

            @Override
            public void onFailure(ApiException e) {
                plugin.getLogger().warning("推广归属上报失败 player=" + uuid + " code=" + e.getCode());
            }
        });
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Removing the entry keeps the map from growing with departed players, and a rejoin starts
        // without a wait.
        nextAllowedTimes.remove(event.getPlayer().getUniqueId());
    }

    public static void register(JavaPlugin plugin, PromotionListener listener) {
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, CHANNEL, listener);
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);
    }

    public static void unregister(JavaPlugin plugin, PromotionListener listener) {
        plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, CHANNEL, listener);
        HandlerList.unregisterAll(listener);
    }
}
