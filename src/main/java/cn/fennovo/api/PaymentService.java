/*
 * Entry point of the payment API: registers and unregisters a presentation provider, manages
 * lifecycle listeners, and looks up orders by id or a player's active orders.
 */
package cn.fennovo.api;

import java.util.List;
import java.util.UUID;

public interface PaymentService {
    String getApiVersion();

    boolean registerPaymentPresentationProvider(PaymentPresentationProvider provider);

    boolean unregisterPaymentPresentationProvider(PaymentPresentationProvider provider);

    PaymentPresentationProvider getPaymentPresentationProvider();

    void addOrderLifecycleListener(OrderListener listener);

    void removeOrderLifecycleListener(OrderListener listener);

    OrderSnapshot getOrder(String orderId);

    List<OrderSnapshot> getActiveOrders(UUID playerId);
}
