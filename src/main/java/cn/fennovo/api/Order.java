/*
 * Carries one payment order as an immutable value: identity, title, amount and currency,
 * references, timestamps, callback address and the accept result. Every field is final and each
 * field type is immutable, so an instance can be shared between threads once built. The shorter
 * constructor leaves the order number null, which also makes SignedOrder.getOrderId return null
 * for that order.
 */
package cn.fennovo.api;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

public final class Order {
    private final UUID id;
    private final String title;
    private final BigDecimal amount;
    private final String currency;
    private final String merchantRef;
    private final String productName;
    private final Instant createdAt;
    private final Instant expiresAt;
    private final String callbackUrl;
    /**
     * Null when built through the ten-argument constructor; SignedOrder reads it as the order id.
     */
    private final String orderNumber;
    /**
     * Outcome of the order request as an accepted flag plus an integer code.
     */
    private final Result result;

    public Order(UUID id,
                 String title,
                 BigDecimal amount,
                 String currency,
                 String merchantRef,
                 String productName,
                 Instant createdAt,
                 Instant expiresAt,
                 String callbackUrl,
                 Result result) {
        // Delegates with a null order number so both constructors set every field in one place.
        this(id, title, amount, currency, merchantRef, productName, createdAt, expiresAt, callbackUrl, null, result);
    }

    /**
     * Stores each argument as given with no checks, so any field may end up null.
     */
    public Order(UUID id,
                 String title,
                 BigDecimal amount,
                 String currency,
                 String merchantRef,
                 String productName,
                 Instant createdAt,
                 Instant expiresAt,
                 String callbackUrl,
                 String orderNumber,
                 Result result) {
        this.id = id;
        this.title = title;
        this.amount = amount;
        this.currency = currency;
        this.merchantRef = merchantRef;
        this.productName = productName;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.callbackUrl = callbackUrl;
        this.orderNumber = orderNumber;
        this.result = result;
    }

    public UUID getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getMerchantRef() {
        return merchantRef;
    }

    public String getProductName() {
        return productName;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public Instant getExpiresAt() {
        return expiresAt;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public Result getResult() {
        return result;
    }
}
