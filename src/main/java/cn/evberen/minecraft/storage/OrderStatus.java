package cn.evberen.minecraft.storage;

/**
 * Local order lifecycle states.
 */
public enum OrderStatus {
    /**
     * Names must match the xpay_orders status CHECK list, since rows are read back with valueOf.
     */
    WAIT_PAY,
    PAY_SUCCESS,
    DELIVERING,
    FINISHED,
    FAILED
}
