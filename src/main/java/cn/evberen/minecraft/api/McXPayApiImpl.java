/*
 * Implements the payment service facade over an order store and recharge settings: it answers
 * order lookups as snapshots, holds at most one presentation provider, and keeps a list of
 * lifecycle listeners. Other code calls created, statusChanged and qrReady as orders move, and
 * these publish an OrderEvent to every listener, logging any listener exception instead of passing
 * it on. decide and qrReady consult the current provider, falling back to PASS or skipping it when
 * none is set or it throws. request builds the public Order and passes a payment map link on only
 * if checkPaymentUrl accepts it.
 */
package cn.evberen.minecraft.api;

import cn.fennovo.api.ApiVersion;
import cn.fennovo.api.Order;
import cn.fennovo.api.OrderEvent;
import cn.fennovo.api.OrderListener;
import cn.fennovo.api.OrderSnapshot;
import cn.fennovo.api.PaymentPresentationProvider;
import cn.fennovo.api.PaymentService;
import cn.fennovo.api.PresentationMode;
import cn.fennovo.api.Result;
import cn.fennovo.api.SignedOrder;
import cn.evberen.minecraft.gift.RechargeConfig;
import cn.evberen.minecraft.storage.OrderStore;
import cn.evberen.minecraft.storage.PaymentOrder;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class McXPayApiImpl implements PaymentService {
    private final OrderStore orderStore;
    private final RechargeConfig settings;
    private final Logger logger;
    /**
     * Holds the single registered provider; compare-and-set keeps concurrent registrations from
     * overwriting each other.
     */
    private final AtomicReference<PaymentPresentationProvider> paymentProvider = new AtomicReference<>();
    /**
     * Copy-on-write, so notification can iterate while listeners are added or removed from other
     * threads without locking.
     */
    private final CopyOnWriteArrayList<OrderListener> lifecycleListeners = new CopyOnWriteArrayList<>();

    public McXPayApiImpl(OrderStore orderStore, RechargeConfig settings, Logger logger) {
        this.orderStore = orderStore;
        this.settings = settings;
        this.logger = logger;
    }

    @Override
    public String getApiVersion() {
        return ApiVersion.VERSION;
    }

    @Override
    public boolean registerPaymentPresentationProvider(PaymentPresentationProvider provider) {
        // Missing or blank provider names are rejected before the slot is touched.
        if (provider == null || provider.getProviderName() == null
                || provider.getProviderName().trim().isEmpty()) {
            return false;
        }
        PaymentPresentationProvider current = paymentProvider.get();
        // Registering the same instance again returns true; a different provider is refused while
        // one is set, and the CAS gives only one winner when two first registrations race.
        return current == provider || (current == null && paymentProvider.compareAndSet(null, provider));
    }

    @Override
    public boolean unregisterPaymentPresentationProvider(PaymentPresentationProvider provider) {
        // Only the instance currently registered can clear the slot; any other provider leaves it
        // untouched and gets false.
        return provider != null && paymentProvider.compareAndSet(provider, null);
    }

    @Override
    public PaymentPresentationProvider getPaymentPresentationProvider() {
        return paymentProvider.get();
    }

    @Override
    public void addOrderLifecycleListener(OrderListener listener) {
        if (listener != null) {
            // addIfAbsent makes duplicate registration a no-op, so a listener is notified once per
            // event.
            lifecycleListeners.addIfAbsent(listener);
        }
    }

    @Override
    public void removeOrderLifecycleListener(OrderListener listener) {
        if (listener != null) {
            lifecycleListeners.remove(listener);
        }
    }

    @Override
    public OrderSnapshot getOrder(String orderNo) {
        // An order number that is not 8 to 64 letters, digits, underscores or hyphens returns null
        // without querying the store, the same as an unknown order.
        if (orderNo == null || !orderNo.matches("[A-Za-z0-9_-]{8,64}")) {
            return null;
        }
        return orderStore.findOrder(orderNo).map(this::toSnapshot).orElse(null);
    }

    @Override
    public List<OrderSnapshot> getActiveOrders(UUID playerId) {
        if (playerId == null) {
            return Collections.emptyList();
        }
        List<OrderSnapshot> orders = new ArrayList<OrderSnapshot>();
        // No status filter is applied here; every order the store returns for the UUID's string
        // form, with 100 as the second argument, is converted to a snapshot.
        for (PaymentOrder order : orderStore.findOrdersByPlayer(playerId.toString(), 100)) {
            orders.add(toSnapshot(order));
        }
        // Wrapped as unmodifiable, so callers cannot change the returned list.
        return Collections.unmodifiableList(orders);
    }

    /**
     * Chooses how an order's payment is shown; a missing provider, a null answer or a
     * RuntimeException from the provider all yield PASS, so a faulty provider cannot block
     * payment.
     */
    public PresentationMode decide(Order order) {
        PaymentPresentationProvider provider = paymentProvider.get();
        if (provider == null) {
            return PresentationMode.PASS;
        }
        try {
            PresentationMode mode = provider.resolvePresentation(order);
            return mode == null ? PresentationMode.PASS : mode;
        } catch (RuntimeException exception) {
            logger.log(Level.WARNING, "McXPay PaymentPresentationProvider failed; falling back to map", exception);
            return PresentationMode.PASS;
        }
    }

    public void qrReady(SignedOrder order) {
        if (order == null || order.getOrder() == null) {
            return;
        }
        Order mapOrder = order.getOrder();
        // Listeners hear of QR_READY before the provider callback runs, so they are told even when
        // no provider is registered or the provider fails.
        notifyLifecycleListeners(new OrderEvent(
                OrderEvent.OrderStatus.QR_READY,
                mapOrder.getId(),
                mapOrder.getTitle(),
                null,
                mapOrder.getProductName(),
                Instant.now()
        ));

        PaymentPresentationProvider provider = paymentProvider.get();
        if (provider == null) {
            return;
        }
        try {
            // Provider failures are logged and swallowed, so they never reach the caller.
            provider.onPaymentProof(order);
        } catch (RuntimeException exception) {
            logger.log(Level.WARNING, "McXPay PaymentPresentationProvider QR callback failed", exception);
        }
    }

    /**
     * Emits CREATED with no previous status and the order's current status as the new one.
     */
    public void created(cn.evberen.minecraft.order.Order order) {
        notifyLifecycleListeners(new OrderEvent(
                OrderEvent.OrderStatus.CREATED,
                order.getPlayerUuid(),
                order.getOrderNo(),
                null,
                order.getStatus().name(),
                Instant.now()));
    }

    /**
     * Both orders must be non-null; the event type comes from current's status, and the two status
     * names give the transition, e.g. a move to PAY_SUCCESS becomes PAYMENT_SUCCESS.
     */
    public void statusChanged(cn.evberen.minecraft.order.Order previous, cn.evberen.minecraft.order.Order current) {
        notifyLifecycleListeners(new OrderEvent(
                eventTypeFor(current),
                current.getPlayerUuid(),
                current.getOrderNo(),
                previous.getStatus().name(),
                current.getStatus().name(),
                Instant.now()));
    }

    /**
     * Listeners run on the caller's thread; each one's RuntimeException is logged and the loop
     * continues, so one failing listener does not stop the rest.
     */
    private void notifyLifecycleListeners(OrderEvent event) {
        for (OrderListener listener : lifecycleListeners) {
            try {
                listener.onOrderEvent(event);
            } catch (RuntimeException exception) {
                logger.log(Level.WARNING, "McXPay lifecycle listener failed", exception);
            }
        }
    }

    private OrderSnapshot toSnapshot(PaymentOrder order) {
        // Stored creation time is epoch milliseconds; expiry is creation plus the configured
        // validity, floored at one second so a zero or negative setting still gives a later
        // expiry, e.g. created at 1,000,000 ms with 300 valid seconds expires at 1,300,000 ms.
        Instant created = Instant.ofEpochMilli(order.getCreatedTime());
        // A stored player UUID that is not in standard UUID form makes UUID.fromString throw
        // IllegalArgumentException.
        return new OrderSnapshot(
                UUID.fromString(order.getPlayerUuid()),
                order.getOrderNo(),
                order.getMoney(),
                order.getCurrency(),
                order.getPayType(),
                order.getStatus().name(),
                created,
                created.plusSeconds(Math.max(1, settings.getOrderValidSeconds())));
    }

    private static OrderSnapshot toLibraryOrder(cn.evberen.minecraft.order.Order order) {
        Instant created = Instant.parse(order.getCreatedTime());
        return new OrderSnapshot(
                order.getPlayerUuid(),
                order.getOrderNo(),
                order.getPayableAmount(),
                "CNY",
                order.getPayType(),
                order.getStatus().name(),
                created,
                created.plusSeconds(900));
    }

    /**
     * Maps internal statuses onto event types: PAY_SUCCESS to PAYMENT_SUCCESS, FAILED to EXPIRED,
     * FINISHED to CLOSED, and every other status to STATUS_CHANGED.
     */
    private static OrderEvent.OrderStatus eventTypeFor(cn.evberen.minecraft.order.Order order) {
        switch (order.getStatus()) {
            case PAY_SUCCESS:
                return OrderEvent.OrderStatus.PAYMENT_SUCCESS;
            case FAILED:
                return OrderEvent.OrderStatus.EXPIRED;
            case FINISHED:
                return OrderEvent.OrderStatus.CLOSED;
            default:
                return OrderEvent.OrderStatus.STATUS_CHANGED;
        }
    }

    /**
     * createdTime must be an ISO-8601 instant string, or Instant.parse throws
     * DateTimeParseException; the currency is fixed to CNY and expiry uses the same one-second
     * floor as toSnapshot.
     */
    public Order request(cn.evberen.minecraft.order.Order order, String prepayId, String paymentMapUrl) {
        Instant created = Instant.parse(order.getCreatedTime());
        // The link is checked against the order's own creation time, so a stale link yields a null
        // URL field rather than an exception.
        String safePaymentMapUrl = checkPaymentUrl(order, paymentMapUrl, created);
        return new Order(
                order.getPlayerUuid(),
                order.getOrderNo(),
                order.getPayableAmount(),
                "CNY",
                order.getPayType(),
                order.getStatus().name(),
                created,
                created.plusSeconds(Math.max(1, settings.getOrderValidSeconds())),
                prepayId,
                safePaymentMapUrl,
                new Result(true, settings.getOrderValidSeconds()));
    }

    // Only an unexpired, signed payment link of an open order is passed on
    private String checkPaymentUrl(cn.evberen.minecraft.order.Order order, String paymentMapUrl, Instant created) {
        // Rejected cases are a missing or blank link, a terminal order status, or the current time
        // past creation plus validity; e.g. an order created 600 s ago with 300 valid seconds gets
        // null.
        if (paymentMapUrl == null
                || paymentMapUrl.trim().isEmpty()
                || order.getStatus().isTerminal()
                || Instant.now().isAfter(created.plusSeconds(Math.max(1, settings.getOrderValidSeconds())))) {
            return null;
        }
        // Accepts only an https link whose path is /pay/ plus an 8 to 64 character token and whose
        // query is exactly a non-empty expires then a non-empty signature; an http link or any
        // extra parameter after the signature gives null.
        return paymentMapUrl.matches("^https://[^/]+/pay/[A-Za-z0-9_-]{8,64}\\?expires=[^&]+&signature=[^&]+$")
                ? paymentMapUrl
                : null;
    }
}
