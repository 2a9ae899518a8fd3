/*
 * Claims pending storefront checkout requests from the remote payment API, turns each valid one
 * into a payment order, and reports back whether it was completed or rejected. A repeating async
 * task calls claimRequests, which posts a claim and hands each returned item to processRequest.
 * processRequest checks the product against the local gift config, reserves a per-player
 * pending-order slot and a gift purchase-limit slot, then creates the order through the API
 * client. A created order is verified, stored, and handed to the poller before the request is
 * completed remotely; any refusal goes through rejectRequest. start must run before close for
 * close to have a task to cancel.
 */
package cn.evberen.minecraft.storefront;

import cn.evberen.minecraft.api.ApiCallback;
import cn.evberen.minecraft.api.ApiException;
import cn.evberen.minecraft.api.McXPayApiImpl;
import cn.evberen.minecraft.api.XPayApiClient;
import cn.evberen.minecraft.codec.Hashes;
import cn.evberen.minecraft.codec.Json;
import cn.evberen.minecraft.codec.Money;
import cn.evberen.minecraft.delivery.CommandParser;
import cn.evberen.minecraft.gift.CommandEntry;
import cn.evberen.minecraft.gift.Gift;
import cn.evberen.minecraft.gift.RechargeConfig;
import cn.evberen.minecraft.order.CreateOrderRequest;
import cn.evberen.minecraft.order.OrderContext;
import cn.evberen.minecraft.order.OrderPoller;
import cn.evberen.minecraft.order.OrderSynchronizer;
import cn.evberen.minecraft.order.OrderVerifier;
import cn.evberen.minecraft.order.PurchaseLimiter;
import cn.evberen.minecraft.storage.GiftReservation;
import cn.evberen.minecraft.storage.GiftSnapshot;
import cn.evberen.minecraft.storage.OrderStore;
import cn.evberen.minecraft.storage.StorageException;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.ChatColor;
import org.bukkit.plugin.Plugin;

public final class StorefrontCheckoutHandler implements AutoCloseable {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final Plugin plugin;
    private final RechargeConfig config;
    private final XPayApiClient apiClient;
    private final OrderStore storage;
    private final PurchaseLimiter pendingOrders;
    private final OrderPoller poller;
    private final McXPayApiImpl api;
    private final String instanceId;
    /**
     * True while a claim call is in flight. Both callbacks reset it before handling the result, so
     * the next tick can claim again.
     */
    private final AtomicBoolean claiming = new AtomicBoolean();
    /**
     * -1 means no task is scheduled. It is volatile because close may read it from a different
     * thread than start.
     */
    private volatile int taskId = -1;
    public StorefrontCheckoutHandler(final Plugin plugin, final RechargeConfig config, final XPayApiClient client, final OrderStore storage, final PurchaseLimiter pendingOrders, final OrderPoller poller, final McXPayApiImpl api) { this.plugin = plugin;
 this.config = config;
 apiClient = client; this.storage = storage; this.pendingOrders = pendingOrders;
 this.poller = poller; this.api = api;
 // Sent in every claim, reject and complete body so the remote side can tell which instance acted.
 instanceId = storage.getInstanceId();
 }
    public void start() {
 // When the store is disabled, taskId stays -1 and close cancels nothing.
 if (!config.isStoreEnabled()) return;
 // Runs off the main thread after one tick, then every 20 ticks, which is about once a second at a
 // normal server tick rate.
 taskId = plugin.getServer().getScheduler().scheduleAsyncRepeatingTask(plugin, new Runnable() { @Override
 public void run() { claimRequests(); } }, 1L, 20L);
 }
    private void claimRequests() {
 // Skips this tick if the previous claim has not answered yet.
 if (!claiming.compareAndSet(false, true)) return;
 // Asks for at most 10 requests. A non-map item throws to the outer catch and abandons the rest of
 // the batch. A failure inside processRequest is logged and skips only that item.
 final Map<String, Object> claim = new LinkedHashMap<String, Object>(); claim.put("instanceId", instanceId); claim.put("limit", Integer.valueOf(10)); apiClient.requestJsonAsync("POST", "/api/xpay/v1/store/checkout-requests/claim", Collections.<String, String>emptyMap(), claim, UUID.randomUUID().toString(), new ApiCallback() { @Override public void onSuccess(final Object value) { @SuppressWarnings("unchecked") final Map<String, Object> response = (Map<String, Object>) value; claiming.set(false); try { final Object items = object(response, "data").get("items"); if (!(items instanceof List)) throw new IllegalArgumentException("data.items is not an array"); for (Object item : (List<?>) items) { if (!(item instanceof Map)) throw new IllegalArgumentException("invalid checkout request"); @SuppressWarnings("unchecked") final Map<String, Object> request = (Map<String, Object>) item; try { processRequest(request); } catch (RuntimeException exception) { plugin.getLogger().warning("Unable to process a storefront checkout request: " + exception.getMessage()); } } } catch (RuntimeException exception) { plugin.getLogger().warning("Storefront checkout claim response was invalid: " + exception.getMessage()); } }
 // Retryable failures are not logged, because the next tick claims again anyway.
 @Override public void onFailure(final ApiException exception) { claiming.set(false); if (!exception.isRetryable()) plugin.getLogger().warning("Storefront checkout claim failed: " + exception.getCode()); } }); }
    private void processRequest(final Map<String, Object> request) {
 // A missing or empty field, or a malformed UUID, throws here before any reservation is made. The
 // request is then neither rejected nor completed.
 final String requestId = text(request, "request_id"); final UUID requestUuid = UUID.fromString(requestId);
 final UUID playerUuid = UUID.fromString(text(request, "player_uuid")); final String playerName = text(request, "player_name");
 // The English locale keeps lowercasing independent of the server's default locale.
 final String productId = text(request, "product_id"); final String payType = text(request, "pay_type").toLowerCase(Locale.ENGLISH);
 // Instant.parse accepts only ISO-8601 instants such as 2024-01-01T00:00:00Z.
 final BigDecimal price = Money.parseAmount(text(request, "price")); final Instant expiresAt = Instant.parse(text(request, "expires_at"));
 Gift found = config.getGifts().get(productId);
 // An exact key lookup comes first. Then the gift IDs are scanned case-insensitively, and the
 // first match in the map's iteration order wins.
 if (found == null) { for (Gift candidate : config.getGifts().values()) { if (candidate.getId().equalsIgnoreCase(productId)) { found = candidate; break; } } }
 if (found == null) { rejectRequest(requestId, "GIFT_NOT_FOUND"); return; }
 // compareTo ignores scale, so a config price of 5.0 and a request price of 5.00 match, which
 // equals would not allow.
 final Gift gift = found; if (gift.getPrice().compareTo(price) != 0) { rejectRequest(requestId, "GIFT_CHANGED"); return; }
 // The slot is keyed by player UUID and request ID. A storage error rejects with a distinct code
 // instead of a limit code.
 try { if (!pendingOrders.tryReserve(playerUuid.toString(), requestId, config.getMaxPendingOrdersPerPlayer())) { rejectRequest(requestId, "PENDING_ORDER_LIMIT_REACHED"); return; } }
 catch (StorageException exception) { plugin.getLogger().warning("Pending order limit check failed: " + exception.getMessage()); rejectRequest(requestId, "LOCAL_STORAGE_ERROR"); return; }
 // The commands are encoded once and reused both for the reservation and for the later gift
 // snapshot.
 final List commands = new ArrayList(); for (CommandEntry entry : gift.getCommands()) commands.add(CommandParser.encode(entry));
 // Example: if expires_at is 60000 ms after now, the deadline is now + 90000. If expires_at is
 // 40000 ms in the past, the now + 1000 floor applies.
 final long now = System.currentTimeMillis();
 // The reservation lives until shortly after the checkout request expires, but at least one second.
 final GiftReservation reservation = new GiftReservation(requestId, playerUuid.toString(), playerName, gift.getId(), gift.getDisplayName(), gift.getPrice(), commands, now, Math.max(now + 1000L, expiresAt.toEpochMilli() + 30000L));
 // Every exit after a successful tryReserve releases the pending slot, so a refused request does
 // not hold it.
 try { if (!storage.reserveGiftPurchase(reservation, gift.getPurchaseLimit())) { pendingOrders.release(playerUuid.toString(), requestId); rejectRequest(requestId, "GIFT_LIMIT_REACHED"); return; } }
 catch (RuntimeException exception) { pendingOrders.release(playerUuid.toString(), requestId); plugin.getLogger().warning("Local gift limit reservation failed: " + exception.getMessage()); rejectRequest(requestId, "LOCAL_STORAGE_ERROR"); return; }
 // The '&' colour codes are translated and then stripped to give plain text. A display name that
 // becomes blank falls back to the gift ID.
 String productName = ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', gift.getDisplayName())); if (productName == null || productName.trim().isEmpty()) productName = gift.getId();
 final CreateOrderRequest createRequest = new CreateOrderRequest(config.getServerId(), playerUuid, playerName, productName, gift.getPrice(), payType, config.getOrderValidSeconds());
 // The hash covers the UTF-8 JSON of the exact request sent and is stored with the order.
 final String requestHash = Hashes.sha256Hex(Json.toJson(createRequest.toMap()).getBytes(UTF8));
 apiClient.createOrder(createRequest, requestUuid, new ApiCallback() { @Override public void onSuccess(final Object value) { final OrderContext context = (OrderContext) value;
 // The remote request is completed only after the order is verified, persisted, its reservation is
 // finalised with the order number, and tracking has begun. If any step throws, the request is
 // left unanswered and the gift reservation is not released on this path.
 try { OrderVerifier.verifyResponse(context.getOrder(), config.getServerId(), playerUuid, gift.getPrice(), payType); OrderSynchronizer.createOrder(storage, context.getOrder(), requestId, requestHash, config.getCheckInterval()); storage.completeGiftReservation(requestId, new GiftSnapshot(context.getOrder().getOrderNo(), playerUuid.toString(), gift.getId(), gift.getDisplayName(), gift.getPrice(), commands, System.currentTimeMillis())); pendingOrders.release(playerUuid.toString(), requestId); poller.track(context.getOrder()); api.created(context.getOrder()); completeOrder(requestId, context.getOrder().getOrderNo()); }
 catch (RuntimeException exception) { pendingOrders.release(playerUuid.toString(), requestId); plugin.getLogger().severe("Unable to persist locally approved storefront order " + requestId + ": " + exception.getMessage()); } }
 // On a retryable failure the slot is freed but the request is not rejected.
 @Override public void onFailure(final ApiException exception) { pendingOrders.release(playerUuid.toString(), requestId); if (!exception.isRetryable()) { plugin.getLogger().warning("Storefront order creation was rejected: " + exception.getCode()); rejectRequest(requestId, "ORDER_CREATION_FAILED"); } } }); }
    private void completeOrder(final String requestId, final String orderNo) { final Map<String, Object> body = new LinkedHashMap<String, Object>(); body.put("instanceId", instanceId); body.put("orderNo", orderNo); sendCheckoutAction(requestId, "complete", body); }
    /**
     * The local gift reservation is released only after the remote side accepts the rejection.
     * This also runs for rejections made before any reservation existed.
     */
    private void rejectRequest(final String requestId, final String code) { final Map<String, Object> body = new LinkedHashMap<String, Object>(); body.put("instanceId", instanceId); body.put("errorCode", code); apiClient.requestJsonAsync("POST", "/api/xpay/v1/store/checkout-requests/" + requestId + "/reject", Collections.<String, String>emptyMap(), body, UUID.randomUUID().toString(), new ApiCallback() { @Override public void onSuccess(final Object value) { releaseReservation(requestId); } @Override public void onFailure(final ApiException exception) { if (!exception.isRetryable()) plugin.getLogger().warning("Storefront checkout rejection failed: " + exception.getCode()); } }); }
    /**
     * Storage failures are logged and swallowed, so a rejection callback never throws.
     */
    private void releaseReservation(final String requestId) { try { storage.releaseGiftReservation(requestId); } catch (RuntimeException exception) { plugin.getLogger().warning("Unable to release local gift reservation " + requestId + ": " + exception.getMessage()); } }
    /**
     * Only completeOrder uses this. Success needs no follow-up, and retryable failures are not
     * logged.
     */
    private void sendCheckoutAction(final String requestId, final String action, final Map<String, Object> body) { apiClient.requestJsonAsync("POST", "/api/xpay/v1/store/checkout-requests/" + requestId + "/" + action, Collections.<String, String>emptyMap(), body, UUID.randomUUID().toString(), new ApiCallback() { @Override public void onSuccess(final Object value) { } @Override public void onFailure(final ApiException exception) { if (!exception.isRetryable()) plugin.getLogger().warning("Storefront checkout completion failed: " + exception.getCode()); } }); }
    /**
     * Throws IllegalArgumentException when the field is absent or not a JSON object, which the
     * claim handler catches.
     */
    @SuppressWarnings("unchecked") private static Map<String, Object> object(final Map<String, Object> root, final String name) { final Object value = root.get(name); if (value instanceof Map) return (Map<String, Object>) value; throw new IllegalArgumentException("missing " + name); }
    /**
     * Treats an empty string the same as a missing field.
     */
    private static String text(final Map<String, Object> root, final String name) { final Object value = root.get(name); if (value instanceof String && !((String) value).isEmpty()) return (String) value; throw new IllegalArgumentException("missing " + name); }
    @Override public void close() {
 // Clearing taskId before cancelling makes a second close a no-op.
 final int current = taskId; taskId = -1; if (current >= 0) plugin.getServer().getScheduler().cancelTask(current);
 }
}
