/*
 * Moves paid orders through a claim step and then a report step against the XPay API. Orders come
 * in through deliver(), through a timed poll of ready orders, or when a player joins. Each
 * PAY_SUCCESS order gets a stored CLAIM_DELIVERY operation. drainOperations leases due operations
 * and posts them asynchronously. A successful claim stores the encrypted token and starts the
 * delivery service, whose result becomes a REPORT_DELIVERY operation that is drained and posted in
 * turn. Two AtomicBoolean flags allow only one ready-order poll and one drain batch at a time;
 * start schedules the timer and close cancels it.
 */
package cn.evberen.minecraft.payment;

import cn.evberen.minecraft.api.ApiCallback;
import cn.evberen.minecraft.api.ApiException;
import cn.evberen.minecraft.api.XPayApiClient;
import cn.evberen.minecraft.codec.Hashes;
import cn.evberen.minecraft.codec.Json;
import cn.evberen.minecraft.delivery.DeliveryPlan;
import cn.evberen.minecraft.delivery.DeliveryPlanner;
import cn.evberen.minecraft.delivery.DeliveryResult;
import cn.evberen.minecraft.delivery.DeliveryService;
import cn.evberen.minecraft.gift.RechargeConfig;
import cn.evberen.minecraft.order.DeliveryHandler;
import cn.evberen.minecraft.order.Order;
import cn.evberen.minecraft.order.OrderSynchronizer;
import cn.evberen.minecraft.order.OrderVerifier;
import cn.evberen.minecraft.storage.DeliveryRecord;
import cn.evberen.minecraft.storage.GiftSnapshot;
import cn.evberen.minecraft.storage.OperationRecord;
import cn.evberen.minecraft.storage.OperationType;
import cn.evberen.minecraft.storage.OrderStatus;
import cn.evberen.minecraft.storage.OrderStore;
import cn.evberen.minecraft.storage.PaymentOrder;
import cn.evberen.minecraft.storage.StorageException;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;

/**
 * DeliveryCoordinator（发货协调器）
 * XPay Minecraft 插件集成组件。
 */
public final class DeliveryCoordinator implements DeliveryHandler, AutoCloseable, Listener {
    /**
     * Shared charset for hashing and for turning tokens into bytes, so the bytes do not depend on
     * the platform default.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final Plugin plugin; private final RechargeConfig config; private final XPayApiClient apiClient;
    /**
     * The cipher is keyed from the API token and server id, and instanceId names this process as
     * the lease holder on stored operations.
     */
    private final OrderStore store; private final DeliveryService deliveryService; private final LocalTokenCipher tokenCipher; private final String instanceId;
    /**
     * claimInFlight stays true from the start of a drain until its last operation counts down or
     * the drain leaves early; taskId -1 means no timer is scheduled.
     */
    private final AtomicBoolean claimInFlight = new AtomicBoolean(); private volatile int taskId = -1;
    /**
     * Set while a listDeliveryReadyOrders request is outstanding, so a slow response is not
     * overlapped by the next tick's poll.
     */
    private final AtomicBoolean readyPollInFlight = new AtomicBoolean();
    public DeliveryCoordinator(Plugin plugin, RechargeConfig config, XPayApiClient apiClient, OrderStore store, DeliveryService deliveryService) {
        this.plugin = plugin; this.config = config; this.apiClient = apiClient; this.store = store; this.deliveryService = deliveryService;
        // The cipher and instance id are resolved once here and reused for every later claim,
        // report and lease.
        this.tokenCipher = new LocalTokenCipher(config.getApiToken(), config.getServerId()); this.instanceId = store.getInstanceId();
    }
    public void start() {
        // 定时轮询待发货的网站订单，并继续处理未完成的发货报告与操作。
        taskId = plugin.getServer().getScheduler().scheduleAsyncRepeatingTask(plugin, new Runnable() {
            // Drain runs last on each tick, so it sends operations left by earlier ticks, earlier
            // joins and retries whose next-attempt time has passed.
            @Override public void run() { pollReadyOrders(); resumeUncertainReports(); drainOperations(); }
        }, 1L, 100L);
    }
    /**
     * Join events arrive on the server thread, so the store scan is moved onto an async task.
     */
    @EventHandler public void onPlayerJoin(PlayerJoinEvent event) {
        final UUID playerId = event.getPlayer().getUniqueId();
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, new Runnable() { @Override public void run() { resumeDeliveries(playerId); } });
    }
    /**
     * Scans at most 100 of the player's orders. PAY_SUCCESS orders get a claim recorded, and
     * DELIVERING orders go straight to the delivery service without an operation. For example, two
     * paid orders and one delivering order return 3. An exception stops the scan and returns the
     * count reached so far.
     */
    public int resumeDeliveries(UUID playerId) {
        int scheduled = 0;
        try {
            for (PaymentOrder order : store.findOrdersByPlayer(playerId.toString(), 100)) {
                if (order.getStatus() == OrderStatus.PAY_SUCCESS) {
                    recordDeliveryClaim(order); scheduled++;
                } else if (order.getStatus() == OrderStatus.DELIVERING) {
                    requestResult(order.getOrderNo(), null); scheduled++;
                }
            }
            // One drain after the loop sends all the claims just recorded as one batch.
            drainOperations();
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Unable to resume deliveries for " + playerId + ": " + exception.getMessage());
        }
        return scheduled;
    }
    /**
     * The callback is called in the finally block, so it runs on success, on rejection and on any
     * preparation failure alike.
     */
    @Override public void deliver(final Order paidOrder, DeliveryCallback callback) {
        try {
            // An order for another server is refused before anything is written locally.
            if (!config.getServerId().equals(paidOrder.getServerId())) throw new IllegalArgumentException("Paid order belongs to another server");
            // Creates or loads the local copy, then checks it against the paid order; any mismatch
            // exception ends in the catch below.
            PaymentOrder local = OrderSynchronizer.createRemoteOrder(store, paidOrder, config.getCheckInterval());
            verifyPaidOrder(local, paidOrder);
            // A local order that expired as PAYMENT_EXPIRED but is reported paid is moved back
            // from FAILED to PAY_SUCCESS under its version. The paid time comes from an ISO-8601
            // string, or null if it cannot be parsed. The order is then reloaded to get the new
            // version.
            if (local.getStatus() == OrderStatus.FAILED && "PAYMENT_EXPIRED".equals(local.getFailCode())
                    && paidOrder.getStatus() == cn.evberen.minecraft.order.OrderStatus.PAY_SUCCESS) {
                store.updateOrderStatus(local.getOrderNo(), OrderStatus.FAILED, local.getVersion(), OrderStatus.PAY_SUCCESS,
                        parseInstant(paidOrder.getPaidTime()), null, null, null);
                local = findLocalOrder(local.getOrderNo());
            }
            // The site's reward commands are saved once per order, so a later claim uses them
            // instead of the configured ones. A missing product id or name gets a fixed default.
            if (!paidOrder.getRewardCommands().isEmpty() && !store.findGiftOrder(paidOrder.getOrderNo()).isPresent()) {
                store.saveGiftOrder(new GiftSnapshot(paidOrder.getOrderNo(), paidOrder.getPlayerUuid().toString(),
                        paidOrder.getProductId() == null ? "web-custom" : paidOrder.getProductId(),
                        paidOrder.getProductName() == null ? "网站充值" : paidOrder.getProductName(), paidOrder.getAmount(),
                        paidOrder.getRewardCommands(), System.currentTimeMillis()));
            }
            // A local order still waiting for payment is moved to PAY_SUCCESS with the current
            // time, then reloaded.
            if (local.getStatus() == OrderStatus.WAIT_PAY) {
                store.updateOrderStatus(local.getOrderNo(), OrderStatus.WAIT_PAY, local.getVersion(), OrderStatus.PAY_SUCCESS,
                        System.currentTimeMillis(), null, null, null);
                local = findLocalOrder(local.getOrderNo());
            }
            // DELIVERING skips the claim and asks for a result again. PAY_SUCCESS records a claim
            // and drains. Any other status does nothing here.
            if (local.getStatus() == OrderStatus.DELIVERING) requestResult(local.getOrderNo(), null);
            else if (local.getStatus() == OrderStatus.PAY_SUCCESS) { recordDeliveryClaim(local); drainOperations(); }
        } catch (RuntimeException exception) {
            logFailure("DELIVERY_PREPARE_FAILED", paidOrder.getOrderNo(), exception.getClass().getSimpleName());
            plugin.getLogger().severe("Unable to prepare delivery for " + paidOrder.getOrderNo() + ": " + exception.getMessage());
        } finally { callback.onDelivered(); }
    }
    /**
     * Fetches at most 50 ready orders and runs each through deliver with a no-op callback.
     * Retryable failures are not logged; the next tick tries again.
     */
    private void pollReadyOrders() {
        if (!readyPollInFlight.compareAndSet(false, true)) return;
        apiClient.listDeliveryReadyOrders(50, new ApiCallback() {
            @Override @SuppressWarnings("unchecked") public void onSuccess(Object result) {
                try { for (Order paidOrder : (List<Order>) result) deliver(paidOrder, new DeliveryCallback() { @Override public void onDelivered() { } }); }
                finally { readyPollInFlight.set(false); }
            }
            @Override public void onFailure(ApiException error) { readyPollInFlight.set(false); if (!error.isRetryable()) plugin.getLogger().warning("网站订单发现失败: " + error.getCode()); }
        });
    }
    /**
     * Commands come from the saved snapshot if there is one, otherwise from config. The order's
     * stored claim key is reused so a repeated claim sends the same idempotency key; a random UUID
     * is used only when none is stored. The metadata holds no token. The plan and its
     * CLAIM_DELIVERY operation are passed to prepareDelivery in one call.
     */
    private void recordDeliveryClaim(PaymentOrder order) {
        Optional<GiftSnapshot> snapshot = store.findGiftOrder(order.getOrderNo());
        List<String> commands = snapshot.isPresent() ? snapshot.get().getCommands() : config.getRewardCommands();
        DeliveryPlan plan = DeliveryPlanner.buildPlan(order, commands, System.currentTimeMillis());
        String key = order.getClaimIdempotencyKey(); if (key == null) key = UUID.randomUUID().toString();
        Map<String, Object> meta = DeliveryPayloads.buildInstanceMeta(instanceId, plan); String payload = Json.toJson(meta); String payloadHash = DeliveryPayloads.hashPayload(meta);
        store.prepareDelivery(order.getOrderNo(), plan.getCommandsDigest(), key, payloadHash, plan.getPlanHash(), plan.getCommands(),
                OperationRecord.create(OperationType.CLAIM_DELIVERY, key, payloadHash, payload, order.getOrderNo(), System.currentTimeMillis()));
    }
    /**
     * Up to 1000 uncertain command records are reduced to distinct order numbers, so each order is
     * requested once per tick.
     */
    private void resumeUncertainReports() {
        try {
            Set<String> orders = new HashSet<String>();
            for (DeliveryRecord record : store.listUncertainCommands(1000)) orders.add(record.getOrderNo());
            for (String orderNo : orders) requestResult(orderNo, null);
        } catch (RuntimeException exception) { plugin.getLogger().warning("Unable to resume uncertain delivery reports: " + exception.getMessage()); }
    }
    /**
     * Expired leases are released first, then up to 20 due operations are leased to this instance
     * for 300000 ms (five minutes). Each dispatched operation must count remaining down once, so
     * the flag clears only after the last response.
     */
    private void drainOperations() {
        if (!claimInFlight.compareAndSet(false, true)) return;
        List<OperationRecord> operations;
        try {
            long now = System.currentTimeMillis(); store.releaseOperations(now);
            operations = store.findOperationsDue(now, 20, instanceId, now + 300_000L);
        } catch (RuntimeException exception) {
            claimInFlight.set(false); plugin.getLogger().warning("Unable to claim XPay operations: " + exception.getMessage()); return;
        }
        // An empty batch has no callbacks to clear the flag, so it is cleared here.
        if (operations.isEmpty()) { claimInFlight.set(false); return; }
        final AtomicInteger remaining = new AtomicInteger(operations.size());
        for (OperationRecord operation : operations) {
            try {
                if (operation.getType() == OperationType.CLAIM_DELIVERY) handleClaim(operation, remaining);
                else if (operation.getType() == OperationType.REPORT_DELIVERY) handleReport(operation, remaining);
                else { failOperation(operation, "UNSUPPORTED_OPERATION"); countDown(remaining); }
            } catch (RuntimeException exception) { retryOperation(operation, "OPERATION_DISPATCH_FAILED", true); countDown(remaining); }
        }
    }
    /**
     * A payload that cannot be parsed will never succeed, so it is failed for good rather than
     * retried.
     */
    private void handleClaim(final OperationRecord operation, final AtomicInteger remaining) {
        final Map<String, Object> body;
        try { body = Json.parseObject(operation.getRequestPayloadWithoutSecrets()); }
        catch (RuntimeException exception) { failOperation(operation, "INVALID_CLAIM_PAYLOAD"); countDown(remaining); return; }
        apiClient.requestJsonAsync("POST", "/api/xpay/v1/orders/" + operation.getOrderNo() + "/delivery/claim", Collections.<String, Object>emptyMap(),
                body, operation.getIdempotencyKey(), new ApiCallback() {
            @Override @SuppressWarnings("unchecked") public void onSuccess(Object object) {
                try {
                    // The response must hold a non-empty data.delivery_token, or the claim is
                    // retried.
                    String token = requireString(requireObject((Map<String, Object>) object, "data"), "delivery_token");
                    PaymentOrder current = findLocalOrder(operation.getOrderNo());
                    // First claim: the token is encrypted under the order number, a result UUID
                    // and hash are derived from the order, and all three are attached under the
                    // order's version. A version conflict throws and the claim is retried.
                    if (current.getStatus() == OrderStatus.PAY_SUCCESS) {
                        String encrypted = tokenCipher.encrypt(current.getOrderNo(), token);
                        String resultUuid = DeliveryPayloads.resultUuid(config.getServerId(), current.getOrderNo());
                        String resultHash = Hashes.sha256Hex(("result-v1:" + current.getOrderNo()).getBytes(UTF8));
                        if (!store.attachDeliveryToken(current.getOrderNo(), current.getVersion(), encrypted, resultUuid, resultHash))
                            throw new IllegalStateException("Claim CAS rejected");
                    } else if (current.getStatus() == OrderStatus.DELIVERING) {
                        byte[] local = tokenCipher.decrypt(current.getOrderNo(), current.getDeliveryTokenCiphertext()).getBytes(UTF8);
                        if (!MessageDigest.isEqual(local, token.getBytes(UTF8))) throw new SecurityException("Claim replay token mismatch");
                    } else { store.markOperationSucceeded(operation.getType(), operation.getIdempotencyKey(), instanceId); return; }
                    // The claim operation is passed along so the result step can close or retry
                    // it.
                    requestResult(current.getOrderNo(), operation);
                } catch (RuntimeException exception) { retryOperation(operation, "CLAIM_APPLY_FAILED", true); plugin.getLogger().warning("Claim response could not be applied: " + exception.getMessage()); }
                finally { countDown(remaining); }
            }
            @Override public void onFailure(ApiException error) { try { retryOperation(operation, error.getCode(), error.isRetryable()); } finally { countDown(remaining); } }
        });
    }
    /**
     * The delivery service's callback thread is not fixed, so reporting is moved onto an async
     * task.
     */
    private void requestResult(final String orderNo, final OperationRecord operation) {
        deliveryService.deliver(orderNo, new DeliveryService.ResultCallback() {
            @Override public void onResult(final DeliveryResult result) {
                plugin.getServer().getScheduler().runTaskAsynchronously(plugin, new Runnable() { @Override public void run() { reportResult(orderNo, operation, result); } });
            }
        });
    }
    /**
     * NOT_READY retries the operation, using the summary as its code; with no operation there is
     * nothing to retry. Otherwise the per-command records become a REPORT_DELIVERY keyed by the
     * order's result key. It is saved before the claim is closed, then drained.
     */
    private void reportResult(final String orderNo, final OperationRecord operation, DeliveryResult result) {
        try {
            if (result.getState() == DeliveryResult.ResultState.NOT_READY) {
                if (operation != null) retryOperation(operation, result.getSummary(), true); return;
            }
            PaymentOrder current = findLocalOrder(orderNo); List<DeliveryRecord> records = store.findDeliveryRecords(orderNo);
            Map<String, Object> body = DeliveryPayloads.buildCommandResults(records, result); String json = Json.toJson(body);
            OperationRecord report = OperationRecord.create(OperationType.REPORT_DELIVERY, current.getResultIdempotencyKey(),
                    DeliveryPayloads.hashPayload(body), json, orderNo, System.currentTimeMillis());
            store.saveOperation(report); if (operation != null) store.markOperationSucceeded(operation.getType(), operation.getIdempotencyKey(), instanceId);
            drainOperations();
        } catch (RuntimeException exception) {
            if (operation != null) retryOperation(operation, "RESULT_PREPARE_FAILED", true);
            logFailure("DELIVERY_REPORT_PREPARE_FAILED", orderNo, exception.getClass().getSimpleName());
        }
    }
    /**
     * The token is decrypted and added to the stored payload only at send time. The reply must be
     * FINISHED or FAILED. The local order changes only if it is still DELIVERING, but the
     * operation is closed either way.
     */
    @SuppressWarnings("unchecked") private void handleReport(final OperationRecord operation, final AtomicInteger remaining) {
        try {
            PaymentOrder order = findLocalOrder(operation.getOrderNo());
            Map<String, Object> body = DeliveryPayloads.withDeliveryToken(Json.parseObject(operation.getRequestPayloadWithoutSecrets()), tokenCipher.decrypt(order.getOrderNo(), order.getDeliveryTokenCiphertext()));
            apiClient.requestJsonAsync("POST", "/api/xpay/v1/orders/" + order.getOrderNo() + "/delivery/result", Collections.<String, Object>emptyMap(), body,
                    operation.getIdempotencyKey(), new ApiCallback() {
                @Override @SuppressWarnings("unchecked") public void onSuccess(Object object) {
                    try {
                        OrderStatus status = OrderStatus.valueOf(requireString(requireObject((Map<String, Object>) object, "data"), "status"));
                        if (status != OrderStatus.FINISHED && status != OrderStatus.FAILED) throw new IllegalArgumentException("Result response is not terminal");
                        PaymentOrder current = findLocalOrder(order.getOrderNo());
                        if (current.getStatus() == OrderStatus.DELIVERING) store.updateOrderStatus(current.getOrderNo(), OrderStatus.DELIVERING,
                                current.getVersion(), status, current.getPaidTime(), status == OrderStatus.FINISHED ? System.currentTimeMillis() : null,
                                status == OrderStatus.FAILED ? "DELIVERY" : null, status == OrderStatus.FAILED ? "DELIVERY_REPORTED_FAILED" : null);
                        store.markOperationSucceeded(operation.getType(), operation.getIdempotencyKey(), instanceId);
                    } catch (RuntimeException exception) { retryOperation(operation, "RESULT_APPLY_FAILED", true); }
                    finally { countDown(remaining); }
                }
                @Override public void onFailure(ApiException error) { try { retryOperation(operation, error.getCode(), error.isRetryable()); } finally { countDown(remaining); } }
            });
        } catch (StorageException exception) { try { retryOperation(operation, "LOCAL_STORAGE_ERROR", true); } finally { countDown(remaining); } }
        catch (RejectedExecutionException exception) { try { retryOperation(operation, "RESULT_DISPATCH_REJECTED", true); } finally { countDown(remaining); } }
        catch (RuntimeException exception) { try { failOperation(operation, "LOCAL_TOKEN_OR_RESULT_INVALID"); } finally { countDown(remaining); } }
    }
    /**
     * Non-retryable codes fail at once. The delay is 5 seconds shifted left by the attempt count,
     * clamped to 0..6 and capped at 300: attempt 0 gives 5 s, attempt 3 gives 40 s, and attempt 6
     * gives 320, capped to 300.
     */
    private void retryOperation(OperationRecord operation, String code, boolean retryable) {
        try {
            if (!retryable) { failOperation(operation, code); return; }
            long delay = Math.min(300L, 5L << Math.min(6, Math.max(0, operation.getAttemptCount()))); store.markOperationPending(operation.getType(), operation.getIdempotencyKey(), instanceId, System.currentTimeMillis() + delay * 1000L, code);
        } catch (RuntimeException exception) { logFailure("DELIVERY_RETRY_PERSIST_FAILED", operation.getOrderNo(), exception.getClass().getSimpleName()); }
    }
    /**
     * The failure is logged even when saving the failed mark throws.
     */
    private void failOperation(OperationRecord operation, String code) {
        try { store.markOperationFailed(operation.getType(), operation.getIdempotencyKey(), instanceId, code); }
        catch (RuntimeException exception) { plugin.getLogger().severe("Unable to persist permanent delivery failure: " + exception.getMessage()); }
        logFailure("DELIVERY_OPERATION_FAILED", operation.getOrderNo(), operation.getType() + ":" + code);
    }
    /**
     * Store logging falls back to the plugin logger, so a logging failure never reaches callers.
     */
    private void logFailure(String code, String orderNo, String detail) {
        try { store.writeLog(code, orderNo, detail); } catch (RuntimeException exception) { plugin.getLogger().warning(code + " log failed: " + exception.getMessage()); }
    }
    /**
     * Throws when the order is missing; callers catch RuntimeException and retry or log.
     */
    private PaymentOrder findLocalOrder(String orderNo) { Optional<PaymentOrder> order = store.findOrder(orderNo); if (!order.isPresent()) throw new IllegalStateException("Local order not found: " + orderNo); return order.get(); }
    /**
     * Rebuilds the local record as an Order, mapping status by enum name, and passes both orders
     * to OrderVerifier.
     */
    private static void verifyPaidOrder(PaymentOrder local, Order signed) {
        OrderVerifier.verifyStatusResponse(new Order(local.getOrderNo(), local.getServerId(), UUID.fromString(local.getPlayerUuid()), local.getPlayerName(), local.getMoney(), local.getPayType(),
                cn.evberen.minecraft.order.OrderStatus.valueOf(local.getStatus().name()), "local", null, null, local.getFailCode()), signed);
    }
    /**
     * A non-map value or a missing key both count as absent.
     */
    @SuppressWarnings("unchecked") private static Map<String, Object> requireObject(Map<String, Object> parent, String key) { Object value = parent.get(key); if (!(value instanceof Map)) throw new IllegalArgumentException("Missing object: " + key); return (Map<String, Object>) value; }
    /**
     * Empty strings are rejected the same way as missing ones.
     */
    private static String requireString(Map<String, Object> parent, String key) { Object value = parent.get(key); if (!(value instanceof String) || ((String) value).isEmpty()) throw new IllegalArgumentException("Missing string: " + key); return (String) value; }
    /**
     * Returns null for null, empty or unparsable text instead of throwing.
     */
    private static Long parseInstant(String value) { if (value == null || value.isEmpty()) return null; try { return Instant.parse(value).toEpochMilli(); } catch (RuntimeException exception) { return null; } }
    /**
     * The last operation to finish clears claimInFlight, so the next drain can lease again.
     */
    private void countDown(AtomicInteger remaining) { if (remaining.decrementAndGet() == 0) claimInFlight.set(false); }
    /**
     * taskId is set to -1 before cancelling, so a second close does nothing.
     */
    @Override public void close() { int id = taskId; taskId = -1; if (id >= 0) plugin.getServer().getScheduler().cancelTask(id); }
}
