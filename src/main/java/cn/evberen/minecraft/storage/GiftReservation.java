/*
 * Validates and holds a short-lived gift reservation with an expiry time: player and gift
 * identity, a positive price, the reward commands, and creation and expiry times. Every check runs
 * in the constructor before any field is set, so a built instance always satisfies them, and only
 * getters follow.
 */
package cn.evberen.minecraft.storage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 礼包预扣的短期存储对象，带有过期时间。
 */
public final class GiftReservation {
    private final String requestId, playerUuid, playerName, giftId, giftName; private final BigDecimal price;
    private final List<String> commands; private final long createdTime, expireTime;
    public GiftReservation(String requestId, String playerUuid, String playerName, String giftId, String giftName, BigDecimal price, List<String> commands, long createdTime, long expireTime) {
        // trim() makes whitespace-only values such as "  " count as missing, the same as null or
        // empty.
        if (requestId == null || requestId.trim().isEmpty()) throw new IllegalArgumentException("requestId is required");
        if (playerUuid == null || playerUuid.trim().isEmpty() || playerName == null || playerName.trim().isEmpty()) throw new IllegalArgumentException("player identity is required");
        if (giftId == null || giftId.trim().isEmpty() || giftName == null || giftName.trim().isEmpty()) throw new IllegalArgumentException("gift identity is required");
        // signum() <= 0 rejects both zero (for example 0.00) and negative prices.
        if (price == null || price.signum() <= 0) throw new IllegalArgumentException("gift price must be positive");
        if (commands == null || commands.isEmpty()) throw new IllegalArgumentException("gift commands are required");
        // Expiry must be strictly later: created 1000 with expiry 1000 throws, while expiry 1001
        // is accepted.
        if (expireTime <= createdTime) throw new IllegalArgumentException("reservation expiry must be after creation");
        this.requestId = requestId; this.playerUuid = playerUuid; this.playerName = playerName; this.giftId = giftId; this.giftName = giftName;
        // The commands are copied into a new list before wrapping, so later changes to the
        // caller's list do not reach this reservation.
        this.price = price; this.commands = Collections.unmodifiableList(new ArrayList<>(commands)); this.createdTime = createdTime; this.expireTime = expireTime;
    }
    public String getRequestId() { return requestId; } public String getPlayerUuid() { return playerUuid; }
    public String getPlayerName() { return playerName; } public String getGiftId() { return giftId; } public String getGiftName() { return giftName; }
    public BigDecimal getPrice() { return price; } public List<String> getCommands() { return commands; }
    public long getCreatedTime() { return createdTime; } public long getExpireTime() { return expireTime; }
}
