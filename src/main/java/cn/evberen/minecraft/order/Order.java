/*
 * Holds one order as the payment API reports it, built from a decoded response map by fromMap.
 * fromMap first rejects any currency other than CNY. It reads required fields through
 * requireString, which refuses absent, non-string or empty values, and optional fields through
 * optionalString, which allows absence but not a non-string value. The payable amount falls back
 * to money when its key is absent. The shorter constructors delegate to the full one, using the
 * amount as the payable amount and, in the shortest, an empty reward list.
 */
package cn.evberen.minecraft.order;

import cn.evberen.minecraft.codec.Money;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Immutable order snapshot returned by the payment API. */
public final class Order {
    private final String orderNo;
    private final String serverId;
    private final UUID playerUuid;
    private final String playerName;
    private final BigDecimal amount;
    /**
     * Equals amount unless fromMap saw a payable_money key or the full constructor was given a
     * different value.
     */
    private final BigDecimal payableAmount;
    private final String payType;
    private final OrderStatus status;
    private final String createdTime;
    private final String paidTime;
    private final String deliveredTime;
    private final String failCode;
    private final String productId;
    private final String productName;
    /**
     * Never null after construction: the constructor copies the argument, so a null list throws
     * NullPointerException there.
     */
    private final List<String> rewardCommands;

    public Order(String orderNo, String serverId, UUID playerUuid, String playerName,
            BigDecimal amount, String payType, OrderStatus status, String createdTime,
            String paidTime, String deliveredTime, String failCode) {
        // Passes amount twice so the payable amount equals the charged amount. It passes an empty
        // list because the full constructor cannot take null commands.
        this(orderNo, serverId, playerUuid, playerName, amount, amount, payType, status, createdTime, paidTime,
                deliveredTime, failCode, null, null, Collections.<String>emptyList());
    }

    public Order(String orderNo, String serverId, UUID playerUuid, String playerName,
            BigDecimal amount, String payType, OrderStatus status, String createdTime,
            String paidTime, String deliveredTime, String failCode,
            String productId, String productName, List<String> rewardCommands) {
        this(orderNo, serverId, playerUuid, playerName, amount, amount, payType, status,
                createdTime, paidTime, deliveredTime, failCode, productId, productName, rewardCommands);
    }

    public Order(String orderNo, String serverId, UUID playerUuid, String playerName,
            BigDecimal amount, BigDecimal payableAmount, String payType, OrderStatus status, String createdTime,
            String paidTime, String deliveredTime, String failCode,
            String productId, String productName, List<String> rewardCommands) {
        this.orderNo = orderNo;
        this.serverId = serverId;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.amount = amount;
        this.payableAmount = payableAmount;
        this.payType = payType;
        this.status = status;
        this.createdTime = createdTime;
        this.paidTime = paidTime;
        this.deliveredTime = deliveredTime;
        this.failCode = failCode;
        this.productId = productId;
        this.productName = productName;
        // Copying before wrapping means later changes to the caller's list do not reach this
        // order, and readers of getRewardCommands cannot modify it.
        this.rewardCommands = Collections.unmodifiableList(new ArrayList<String>(rewardCommands));
    }

    public static Order fromMap(Map<String, Object> data) {
        // A missing currency throws the generic missing-field error from requireString. A present
        // but different currency throws the unsupported-currency error instead.
        if (!"CNY".equals(requireString(data, "currency"))) {
            throw new IllegalArgumentException("Unsupported response currency");
        }
        return new Order(
                requireString(data, "order_no"),
                requireString(data, "server_id"),
                UUID.fromString(requireString(data, "player_uuid")),
                requireString(data, "player_name"),
                Money.parseAmount(requireString(data, "money")),
                Money.parseAmount(data.containsKey("payable_money")
                        ? requireString(data, "payable_money") : requireString(data, "money")),
                requireString(data, "pay_type"),
                OrderStatus.valueOf(requireString(data, "status")),
                requireString(data, "created_time"),
                optionalString(data, "paid_time"),
                optionalString(data, "delivered_time"),
                optionalString(data, "fail_code"),
                optionalString(data, "product_id"),
                optionalString(data, "product_name"),
                stringList(data, "reward_commands"));
    }

    /**
     * Only a non-empty String passes. A missing key, null, a number or "" all throw, and the
     * message names the field.
     */
    private static String requireString(Map<String, Object> data, String field) {
        Object value = data.get(field);
        if (!(value instanceof String) || ((String) value).isEmpty()) {
            throw new IllegalArgumentException("Missing or invalid field: " + field);
        }
        return (String) value;
    }

    /**
     * Unlike requireString, an empty string is returned unchanged. Only a present non-string value
     * is rejected.
     */
    private static String optionalString(Map<String, Object> data, String field) {
        Object value = data.get(field);
        if (value == null) {
            return null;
        }
        if (!(value instanceof String)) {
            throw new IllegalArgumentException("Invalid field: " + field);
        }
        return (String) value;
    }

    /**
     * A missing or null list yields an empty list. Any element that is not a non-empty string
     * rejects the whole field, so a partly valid list is never returned.
     */
    @SuppressWarnings("unchecked")
    private static List<String> stringList(Map<String, Object> data, String field) {
        Object value = data.get(field);
        if (value == null) {
            return Collections.emptyList();
        }
        if (!(value instanceof List)) {
            throw new IllegalArgumentException("Invalid field: " + field);
        }
        List<String> result = new ArrayList<String>();
        for (Object item : (List<Object>) value) {
            if ((!(item instanceof String)) || ((String) item).isEmpty()) {
                throw new IllegalArgumentException("Invalid field: " + field);
            }
            result.add((String) item);
        }
        return result;
    }

    public String getOrderNo() { return orderNo; }
    public String getServerId() { return serverId; }
    public UUID getPlayerUuid() { return playerUuid; }
    public String getPlayerName() { return playerName; }
    public BigDecimal getAmount() { return amount; }
    public BigDecimal getPayableAmount() { return payableAmount; }
    public String getPayType() { return payType; }
    public OrderStatus getStatus() { return status; }
    public String getCreatedTime() { return createdTime; }
    public String getPaidTime() { return paidTime; }
    public String getDeliveredTime() { return deliveredTime; }
    public String getFailCode() { return failCode; }
    public String getProductId() { return productId; }
    public String getProductName() { return productName; }
    public List<String> getRewardCommands() { return rewardCommands; }

}
