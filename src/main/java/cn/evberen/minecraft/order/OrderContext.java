/*
 * Pairs a parsed order with the prepay id and payment URL returned for it, plus an optional note.
 */
package cn.evberen.minecraft.order;

/** Immutable order together with its prepay id, payment URL and optional note. */
public final class OrderContext {
    private final Order order;
    private final String prepayId;
    private final String payUrl;
    private final String note;

    /**
     * Delegates with a null note, so getNote may return null and callers must handle that.
     */
    public OrderContext(Order order, String prepayId, String payUrl) {
        this(order, prepayId, payUrl, null);
    }

    public OrderContext(Order order, String prepayId, String payUrl, String note) {
        this.order = order;
        this.prepayId = prepayId;
        this.payUrl = payUrl;
        this.note = note;
    }

    public Order getOrder() { return order; }
    public String getPrepayId() { return prepayId; }
    public String getPayUrl() { return payUrl; }
    public String getNote() { return note; }

}
