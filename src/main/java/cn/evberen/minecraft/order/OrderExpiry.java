package cn.evberen.minecraft.order;

/** Detects orders that failed because their payment expired. */
public final class OrderExpiry {

    private OrderExpiry() {
    }

    /**
     * True only for a failed order with no paid time and fail code PAYMENT_EXPIRED; null gives
     * false.
     */
    public static boolean isPaymentExpired(Order order) {
        return order != null && order.getStatus() == OrderStatus.FAILED
                && order.getPaidTime() == null && "PAYMENT_EXPIRED".equals(order.getFailCode());
    }
}
