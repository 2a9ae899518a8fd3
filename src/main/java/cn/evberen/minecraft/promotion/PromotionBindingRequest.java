/*
 * Carries one promotion-binding request. The command and listener fill its public fields before
 * the API client sends it, and toMap builds the body with its keys in insertion order.
 */
package cn.evberen.minecraft.promotion;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class PromotionBindingRequest {
    /**
     * A new random ID is made for each instance, but toMap does not include it.
     */
    public final UUID requestId = UUID.randomUUID();
    public UUID playerUuid;
    public String playerName;
    public String action;
    public String channelToken;
    public String channelId;
    public String actor;

    public Map<String, Object> toMap() {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        // playerUuid must be set before toMap is called, because toString is called on it
        // directly.
        body.put("playerUuid", playerUuid.toString());
        body.put("playerName", playerName);
        body.put("action", action);
        body.put("channelToken", channelToken);
        body.put("channelId", channelId);
        body.put("actor", actor);
        return body;
    }
}
