/*
 * Pairs an order with its signature bytes; the array is copied on the way in and on the way out,
 * so callers cannot change the stored signature.
 */
package cn.fennovo.api;

public final class SignedOrder {
    private final Order order;
    private final byte[] signature;

    public SignedOrder(Order order, byte[] signature) {
        this.order = order;
        this.signature = signature == null ? null : signature.clone();
    }

    public Order getOrder() {
        return order;
    }

    /**
     * Null when the order is null or has no order number.
     */
    public String getOrderId() {
        return order == null ? null : order.getOrderNumber();
    }

    public byte[] getSignature() {
        return signature == null ? null : signature.clone();
    }
}
