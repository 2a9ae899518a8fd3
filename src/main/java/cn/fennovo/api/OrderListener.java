/*
 * Callback for order lifecycle events, each delivered as one OrderEvent.
 */
package cn.fennovo.api;

public interface OrderListener {
    void onOrderEvent(OrderEvent event);
}
