/*
 * Holds the outcome of one order's delivery: the order ID, one of four result states and a
 * message. The state and message are read through getState and getSummary, and none of the values
 * can change after construction.
 */
package cn.evberen.minecraft.delivery;

public final class DeliveryResult {
    public enum ResultState { FINISHED, FAILED, UNKNOWN, NOT_READY }

    private final String orderId;
    private final ResultState status;
    private final String message;

    public DeliveryResult(String orderId, ResultState status, String message) {
        this.orderId = orderId;
        this.status = status;
        this.message = message;
    }

    public String getOrderId() { return orderId; }
    public ResultState getState() { return status; }
    public String getSummary() { return message; }
}
