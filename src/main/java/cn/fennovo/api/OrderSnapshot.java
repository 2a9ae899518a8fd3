/*
 * Bundles one order's player, order number, amount, currency, pay type, status and two instants
 * into final fields set once by the constructor. Nothing is converted or defaulted on the way in
 * or out: each getter returns the exact object that was passed.
 */
package cn.fennovo.api;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

/**
 * Immutable view of a stored order, as PaymentService.getOrder and getActiveOrders return it.
 * Values are stored unchecked, so any getter may return null.
 */
public final class OrderSnapshot {
    private final UUID playerId;
    private final String orderNo;
    /**
     * BigDecimal keeps the scale it was built with, so 6.0 and 6.00 are equal under compareTo but
     * differ under equals.
     */
    private final BigDecimal amount;
    private final String currency;
    private final String payType;
    /**
     * Plain text rather than an enum, so any status string passes through unchanged.
     */
    private final String status;
    private final Instant createdAt;
    /**
     * Nothing here requires this instant to fall after createdAt.
     */
    private final Instant expiresAt;

    public OrderSnapshot(UUID playerId,
                         String orderNo,
                         BigDecimal amount,
                         String currency,
                         String payType,
                         String status,
                         Instant createdAt,
                         Instant expiresAt) {
        this.playerId = playerId;
        this.orderNo = orderNo;
        this.amount = amount;
        this.currency = currency;
        this.payType = payType;
        this.status = status;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPayType() {
        return payType;
    }

    public String getStatus() {
        return status;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public Instant getExpiresAt() {
        return expiresAt;
    }
}
