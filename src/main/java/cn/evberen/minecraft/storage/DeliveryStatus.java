package cn.evberen.minecraft.storage;

/** Execution journal state for one delivery command. */
public enum DeliveryStatus {
    /**
     * Stored by name; the xpay_delivery_records status CHECK must list each constant, or inserting
     * it fails.
     */
    PENDING,
    EXECUTING,
    SUCCESS,
    FAILED,
    UNKNOWN
}
