package cn.evberen.minecraft.storage;

/**
 * Kinds of durable outbound operations.
 */
public enum OperationType {
    /**
     * Stored by name; together with the idempotency key it forms the unique key of
     * xpay_operations.
     */
    CREATE_ORDER,
    CLAIM_DELIVERY,
    REPORT_DELIVERY
}
