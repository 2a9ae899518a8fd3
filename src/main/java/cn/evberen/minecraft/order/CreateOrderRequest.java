/*
 * Carries the fields for one order-creation call and turns them into the key/value map sent to the
 * API. The six-argument constructor fills in a fixed default product name and delegates to the
 * full one. toMap keeps insertion order through a LinkedHashMap, lower-cases the player UUID,
 * formats the amount through Money and adds a fixed CNY currency.
 */
package cn.evberen.minecraft.order;

import cn.evberen.minecraft.codec.Money;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Request for creating one payment order. */
public final class CreateOrderRequest {
    private final String serverId;
    private final UUID playerUuid;
    private final String playerName;
    private final String productName;
    private final BigDecimal money;
    private final String payType;
    private final int expireSeconds;

    public CreateOrderRequest(String serverId, UUID playerUuid, String playerName,
            BigDecimal money, String payType, int expireSeconds) {
        // Delegates with a fixed product-name literal, so callers without a catalogue product
        // still send a non-null product_name.
        this(serverId, playerUuid, playerName, "自定义金额充值", money, payType, expireSeconds);
    }

    public CreateOrderRequest(String serverId, UUID playerUuid, String playerName,
            String productName, BigDecimal money, String payType, int expireSeconds) {
        this.serverId = serverId;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.productName = productName;
        this.money = money;
        this.payType = payType;
        this.expireSeconds = expireSeconds;
    }

    /** Returns the request payload sent to the API. */
    public Map<String, Object> toMap() {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        values.put("server_id", serverId);
        // A null playerUuid throws NullPointerException here, when the map is built rather than in
        // the constructor.
        values.put("player_uuid", playerUuid.toString().toLowerCase());
        values.put("player_name", playerName);
        values.put("product_name", productName);
        values.put("money", Money.formatAmount(money));
        // The currency is fixed. Order.fromMap rejects any response whose currency is not CNY, so
        // the two must stay in step.
        values.put("currency", "CNY");
        values.put("pay_type", payType);
        values.put("expire_seconds", expireSeconds);
        return values;
    }
}
