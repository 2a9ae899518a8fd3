/*
 * Keeps a concurrent map of non-terminal orders keyed by order number. Once start schedules a
 * repeating asynchronous Bukkit task, pollBatch snapshots that map and asks the API for at most
 * 200 orders per request. Each tracked entry carries a poll flag, so an order is in at most one
 * request at a time, and the callback clears it in applyOrder or handleFailure. applyOrder checks
 * the reply against the last known order, stores it, notifies the listener on a status change,
 * drops terminal orders and hands PAY_SUCCESS orders to the delivery handler. A second flag allows
 * only one outstanding hand-off per order.
 */
package cn.evberen.minecraft.order;

import cn.evberen.minecraft.api.ApiCallback;
import cn.evberen.minecraft.api.ApiException;
import cn.evberen.minecraft.api.XPayApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.plugin.Plugin;

/**
 * Polls the status of active orders in batches on an asynchronous Bukkit task.
 */
public final class OrderPoller {

    /**
     * pollBatch splits its snapshot into requests of this size. Example: 450 tracked orders become
     * requests of 200, 200 and 50.
     */
    private static final int BATCH_SIZE = 200;

    public interface PollListener {
        void onStatusChanged(Order previous, Order current);

        void onPollError(String orderNo, ApiException exception);
    }

    /**
     * Per-order state shared by the scheduler thread and the API callbacks. order is the last
     * verified snapshot, pollFlag marks a request in flight, and deliveryFlag marks an unfinished
     * delivery hand-off.
     */
    private static final class TrackedOrder {
        private volatile Order order;
        private final AtomicBoolean pollFlag = new AtomicBoolean();
        private final AtomicBoolean deliveryFlag = new AtomicBoolean();

        private TrackedOrder(Order order) {
            this.order = order;
        }
    }

    private final Plugin plugin;
    private final XPayApiClient apiClient;
    private final long pollPeriod;
    private final DeliveryHandler deliveryHandler;
    private final PollListener listener;
    private final ConcurrentMap<String, TrackedOrder> pendingOrders =
            new ConcurrentHashMap<String, TrackedOrder>();
    /**
     * -1 means no task is scheduled; start and stop both test and reset it.
     */
    private volatile int taskId = -1;

    public OrderPoller(Plugin plugin, XPayApiClient apiClient, int pollSeconds,
            DeliveryHandler deliveryHandler, PollListener listener) {
        this.plugin = plugin;
        this.apiClient = apiClient;
        // Converts seconds to ticks at 20 per second, with a floor of 20 ticks. Example: 5 becomes
        // 100 ticks, while 0 or a negative value becomes 20.
        this.pollPeriod = Math.max(20L, pollSeconds * 20L);
        this.deliveryHandler = deliveryHandler;
        this.listener = listener;
    }

    public void start() {
        // A call while a task id is set returns without scheduling another task.
        if (taskId != -1) {
            return;
        }
        taskId = plugin.getServer().getScheduler().scheduleAsyncRepeatingTask(plugin,
                new Runnable() {
                    @Override
                    public void run() {
                        pollBatch();
                    }
                }, pollPeriod, pollPeriod);
        // Bukkit signals a failed schedule with a negative id. Throwing here stops the plugin from
        // running with no polling at all.
        if (taskId < 0) {
            throw new IllegalStateException("Unable to schedule XPay order polling");
        }
    }

    public void stop() {
        // Reads the id once and clears the field before cancelling, so a later start can schedule
        // afresh. Clearing pendingOrders makes the remove calls in callbacks still in flight do
        // nothing.
        int currentTask = taskId;
        taskId = -1;
        if (currentTask >= 0) {
            plugin.getServer().getScheduler().cancelTask(currentTask);
        }
        pendingOrders.clear();
    }

    public void track(Order order) {
        // Terminal orders are never tracked. Tracking an order number again replaces its entry
        // with fresh flags.
        if (order == null || order.getStatus().isTerminal()) {
            return;
        }
        pendingOrders.put(order.getOrderNo(), new TrackedOrder(order));
    }

    public void trackAll(Iterable<Order> orders) {
        for (Order order : orders) {
            track(order);
        }
    }

    public int pendingCount() {
        return pendingOrders.size();
    }

    private void pollBatch() {
        // Works on a copy, so orders added or removed during the pass do not shift the index
        // arithmetic.
        List<Map.Entry<String, TrackedOrder>> entries =
                new ArrayList<Map.Entry<String, TrackedOrder>>(pendingOrders.entrySet());
        for (int index = 0; index < entries.size(); index += BATCH_SIZE) {
            int end = Math.min(entries.size(), index + BATCH_SIZE);
            final Map<String, TrackedOrder> batch = new HashMap<String, TrackedOrder>();
            List<String> orderNos = new ArrayList<String>();
            for (int offset = index; offset < end; offset++) {
                Map.Entry<String, TrackedOrder> entry = entries.get(offset);
                // Skips orders whose earlier request has not answered yet. The flag is set here
                // and cleared by the callback.
                if (entry.getValue().pollFlag.compareAndSet(false, true)) {
                    batch.put(entry.getKey(), entry.getValue());
                    orderNos.add(entry.getKey());
                }
            }
            // A chunk whose orders are all in flight sends no request.
            if (orderNos.isEmpty()) {
                continue;
            }
            fetchBatch(orderNos, batch);
        }
    }

    private void fetchBatch(List<String> orderNos, final Map<String, TrackedOrder> batch) {
        apiClient.getOrders(orderNos, new ApiCallback() {
            public void onBatch(List<Order> orders) {
                // Indexes the reply by order number. Orders missing from the reply only have their
                // flag cleared and are asked for again on the next pass.
                Map<String, Order> remote = new HashMap<String, Order>();
                for (Order order : orders) {
                    remote.put(order.getOrderNo(), order);
                }
                for (Map.Entry<String, TrackedOrder> entry : batch.entrySet()) {
                    Order order = remote.get(entry.getKey());
                    if (order == null) {
                        entry.getValue().pollFlag.set(false);
                    } else {
                        applyOrder(entry.getKey(), entry.getValue(), order);
                    }
                }
            }

            @Override
            public void onFailure(ApiException exception) {
                // A failed batch request is reported once for each order in it, each through
                // handleFailure.
                for (Map.Entry<String, TrackedOrder> entry : batch.entrySet()) {
                    handleFailure(entry.getKey(), entry.getValue(), exception);
                }
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Object result) {
                onBatch((List<Order>) result);
            }
        });
    }

    /**
     * Fetches one order outside the batch cycle. It returns at once if a request for that order is
     * already in flight.
     */
    private void fetchOne(String orderNo, final TrackedOrder tracked) {
        if (!tracked.pollFlag.compareAndSet(false, true)) {
            return;
        }
        apiClient.getOrder(orderNo, new ApiCallback() {
            public void onOrder(Order order) {
                applyOrder(orderNo, tracked, order);
            }

            @Override
            public void onFailure(ApiException exception) {
                handleFailure(orderNo, tracked, exception);
            }

            @Override
            public void onSuccess(Object result) {
                onOrder((Order) result);
            }
        });
    }

    private void applyOrder(String orderNo, TrackedOrder tracked, Order remote) {
        // Cleared first, so a later pass can poll the order again even if the listener or delivery
        // below fails.
        tracked.pollFlag.set(false);
        Order previous = tracked.order;
        try {
            // The reply must keep the number, server, player UUID, name, amount and pay type of
            // the stored snapshot. On a mismatch the order stops being tracked and its snapshot is
            // not replaced.
            OrderVerifier.verifyStatusResponse(previous, remote);
        } catch (RuntimeException exception) {
            // The two-argument remove drops the entry only if it is still this TrackedOrder, so a
            // newer track call for the same number is kept.
            pendingOrders.remove(orderNo, tracked);
            plugin.getLogger().severe("Order identity verification failed for " + orderNo
                    + "; polling stopped for this order: " + exception.getMessage());
            return;
        }
        tracked.order = remote;
        // Only status changes reach the listener. An exception it throws is logged, so removal and
        // delivery still run.
        if (previous.getStatus() != remote.getStatus() && listener != null) {
            try {
                listener.onStatusChanged(previous, remote);
            } catch (RuntimeException exception) {
                plugin.getLogger().severe("Order status listener failed for " + orderNo + ": " + exception.getMessage());
            }
        }

        // PAY_SUCCESS is not terminal, so a paid order keeps being polled until it reaches
        // FINISHED or FAILED.
        if (remote.getStatus().isTerminal()) {
            pendingOrders.remove(orderNo, tracked);
            return;
        }

        // Every poll that still sees PAY_SUCCESS tries delivery again, but deliver returns early
        // while an earlier hand-off has not called back.
        if (remote.getStatus() == OrderStatus.PAY_SUCCESS) {
            deliver(remote, tracked);
        }
    }

    private void handleFailure(String orderNo, TrackedOrder tracked, ApiException exception) {
        tracked.pollFlag.set(false);
        if (listener != null) {
            try {
                listener.onPollError(orderNo, exception);
            } catch (RuntimeException error) {
                plugin.getLogger().severe("Order polling error listener failed for " + orderNo + ": " + error.getMessage());
            }
        }
        // Only a non-retryable 404 stops tracking; any other failure leaves the order for the next
        // pass.
        if (exception.getHttpStatus() == 404 && !exception.isRetryable()) {
            pendingOrders.remove(orderNo, tracked);
        }
    }

    private void deliver(final Order order, final TrackedOrder tracked) {
        // Without a handler, paid orders are only tracked and are not delivered here.
        if (deliveryHandler == null || !tracked.deliveryFlag.compareAndSet(false, true)) {
            return;
        }
        try {
            deliveryHandler.deliver(order, new DeliveryHandler.DeliveryCallback() {
                // Makes onDelivered take effect once per callback, so a repeated call cannot clear
                // the flag for a later hand-off.
                private final AtomicBoolean delivered = new AtomicBoolean();

                @Override
                public void onDelivered() {
                    if (delivered.compareAndSet(false, true)) {
                        tracked.deliveryFlag.set(false);
                    }
                }
            });
        } catch (RuntimeException exception) {
            // A handler that throws releases the flag, so the next poll can try the hand-off
            // again.
            tracked.deliveryFlag.set(false);
            plugin.getLogger().severe("Delivery hand-off failed for " + order.getOrderNo() + ": " + exception.getMessage());
        }
    }
}
