/*
 * Tests XPayApiClient against the Backend from stub.backend, started once for the class on a free
 * port with server id srv-1 and TOKEN. client builds each client's configuration from the bundled
 * config.yml by rewriting four keys. await turns the callback API into a blocking call that gives
 * up after 20 seconds, and poll reads one order back. The tests cover order creation and reading,
 * QR download, expiry, error codes with their retry flag, a callback that throws, an unreachable
 * host, and signature time sync, which is shared backend state that the last test resets.
 */
package cn.evberen.minecraft.api;

import static org.junit.jupiter.api.Assertions.*;

import cn.evberen.minecraft.gift.RechargeConfig;
import cn.evberen.minecraft.order.CreateOrderRequest;
import cn.evberen.minecraft.order.Order;
import cn.evberen.minecraft.order.OrderContext;
import cn.evberen.minecraft.order.OrderExpiry;
import cn.evberen.minecraft.order.OrderStatus;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stub.backend.Backend;

/** XPayApiClient against the payment-backend stand-in, started in this JVM. */
class ApiClientTest {
    /**
     * Must match the token passed to Backend.start. Replacing each '0' in it gives a token whose
     * requests fail the signature check.
     */
    static final String TOKEN = "0123456789abcdef0123456789abcdef";
    static final UUID PLAYER = UUID.fromString("069a79f4-44e9-4726-a5be-fca90e38aaf5");
    @TempDir static Path dir;
    static Backend backend;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, and clients reach it through backend.baseUrl().
        backend = Backend.start(0, "srv-1", TOKEN, null, dir);
        // This sets the JVM-wide default socket factory, so HTTPS connections that do not set
        // their own factory accept the backend's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(backend.clientSslContext().getSocketFactory());
    }

    @AfterAll
    static void stop() {
        backend.stop();
    }

    static XPayApiClient client(String baseUrl, String token, boolean autoTimeSync) throws Exception {
        String text;
        try (InputStream in = ApiClientTest.class.getResourceAsStream("/config.yml")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // (?m) makes ^ and $ match at each line. The two leading spaces select the nested base-url
        // and auto-time-sync keys, and replaceFirst changes only the first match of each.
        text = text.replaceFirst("(?m)^server-id: .*$", "server-id: srv-1")
                .replaceFirst("(?m)^token: .*$", "token: " + token)
                .replaceFirst("(?m)^  base-url: .*$", "  base-url: " + baseUrl)
                .replaceFirst("(?m)^  auto-time-sync: .*$", "  auto-time-sync: " + autoTimeSync);
        return new XPayApiClient(RechargeConfig.load(YamlConfiguration.loadConfiguration(new StringReader(text))));
    }

    /**
     * On failure the cause is cast to ApiException, the only type onFailure hands over. A callback
     * that never answers ends in a TimeoutException after 20 seconds.
     */
    static <T> T await(Consumer<ApiCallback<T>> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        call.accept(new ApiCallback<T>() {
            @Override public void onSuccess(T value) { result.complete(value); }
            @Override public void onFailure(ApiException exception) { result.completeExceptionally(exception); }
        });
        try {
            return result.get(20, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw (ApiException) e.getCause();
        }
    }

    static Order poll(XPayApiClient api, String orderNo) throws Exception {
        // An unknown order number is sent along with the real one. A result of size 1 shows that
        // unknown numbers are dropped instead of reported.
        List<Order> orders = await(cb -> api.getOrders(List.of(orderNo, "XP-UNKNOWN-1"), cb));
        assertEquals(1, orders.size(), "unknown numbers are left out");
        return orders.get(0);
    }

    @Test
    void createsAnOrderReadsItBackUnpaidPaidOrExpiredAndDownloadsItsQr() throws Exception {
        try (XPayApiClient api = client(backend.baseUrl(), TOKEN, true)) {
            // The last argument, 2, is matched by the 2.1-second sleep below, after which the
            // order counts as payment-expired.
            CreateOrderRequest request = new CreateOrderRequest("srv-1", PLAYER, "Steve", new BigDecimal("10.5"), "alipay", 2);
            OrderContext context = await(cb -> api.createOrder(request, UUID.randomUUID(), cb));
            Order order = context.getOrder();
            assertEquals(PLAYER, order.getPlayerUuid());
            // 10.5 comes back with scale 2 as 10.50, and BigDecimal.equals compares scale too.
            assertEquals(new BigDecimal("10.50"), order.getAmount());
            assertEquals(OrderStatus.WAIT_PAY, order.getStatus());
            // The pay URL is a relative QR path, and the note must be a signed HTTPS pay link with
            // expires and signature parameters.
            assertEquals("/api/xpay/v1/orders/" + order.getOrderNo() + "/qrcode", context.getPayUrl());
            assertTrue(context.getNote().matches("^https://[^/]+/pay/[A-Za-z0-9_-]{8,64}\\?expires=[^&]+&signature=[^&]+$"));

            byte[] png = await(cb -> api.downloadQrImage(context.getPayUrl(), cb));
            assertNotNull(ImageIO.read(new ByteArrayInputStream(png)));

            assertEquals(OrderStatus.WAIT_PAY, poll(api, order.getOrderNo()).getStatus());
            // 2100 ms is just past the 2-second lifetime given in the request.
            Thread.sleep(2100);
            assertTrue(OrderExpiry.isPaymentExpired(poll(api, order.getOrderNo())));

            // Paid by the test itself: the billing stand-in never marks an order paid.
            Order second = ApiClientTest.<OrderContext>await(cb -> api.createOrder(request, UUID.randomUUID(), cb)).getOrder();
            // The order is marked paid by changing the backend's own record directly.
            backend.orders.get(second.getOrderNo()).status = "PAY_SUCCESS";
            assertEquals(OrderStatus.PAY_SUCCESS, poll(api, second.getOrderNo()).getStatus());
        }
    }

    @Test
    void errorsCarryTheirCodeAndWhetherARetryMayHelp() throws Exception {
        try (XPayApiClient api = client(backend.baseUrl(), TOKEN, true);
             XPayApiClient wrongToken = client(backend.baseUrl(), TOKEN.replace('0', 'x'), true)) {
            // An unsupported pay type must fail with HTTP 400, code PAY_TYPE_UNSUPPORTED and no
            // retry.
            CreateOrderRequest paypal = new CreateOrderRequest("srv-1", PLAYER, "Steve", BigDecimal.TEN, "paypal", 300);
            ApiException refused = assertThrows(ApiException.class,
                    () -> ApiClientTest.<OrderContext>await(cb -> api.createOrder(paypal, UUID.randomUUID(), cb)));
            assertEquals(400, refused.getHttpStatus());
            assertEquals("PAY_TYPE_UNSUPPORTED", refused.getCode());
            assertFalse(refused.isRetryable());

            ApiException unsigned = assertThrows(ApiException.class, () -> await(wrongToken::getPaymentChannels));
            assertEquals("SIGNATURE_INVALID", unsigned.getCode());
            assertFalse(unsigned.isRetryable());

            // A callback that throws is logged; it never turns into a second answer.
            AtomicInteger answers = new AtomicInteger();
            CompletableFuture<Void> done = new CompletableFuture<>();
            // onSuccess completes done before throwing, so the test can wait for it. The counter
            // shows that onFailure is never called afterwards.
            api.getPaymentChannels(new ApiCallback<List<String>>() {
                @Override public void onSuccess(List<String> channels) {
                    answers.incrementAndGet();
                    done.complete(null);
                    throw new IllegalStateException("thrown by the caller");
                }
                @Override public void onFailure(ApiException exception) { answers.incrementAndGet(); }
            });
            done.get(20, TimeUnit.SECONDS);
            // A later call on the same client still succeeds, so the exception from the callback
            // did not break the client.
            assertEquals(List.of("alipay", "wechat"), await(api::getPaymentChannels));
            assertEquals(1, answers.get());
        }
        int closedPort;
        // The port is taken and then released, so nothing listens on it and the connection is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try (XPayApiClient offline = client("https://127.0.0.1:" + closedPort, TOKEN, true)) {
            ApiException network = assertThrows(ApiException.class, () -> await(offline::getPaymentChannels));
            assertEquals("NETWORK_ERROR", network.getCode());
            assertEquals(0, network.getHttpStatus());
            // A network failure carries code NETWORK_ERROR, HTTP status 0 and the retry flag.
            assertTrue(network.isRetryable());
        }
    }

    @Test
    void timeSyncRetriesOnceWithTheBackendsClockAndOffClearsIt() throws Exception {
        // A 1000-second skew makes the synced client retry and record an offset of about 1000,
        // within 2 seconds. The unsynced client gets TIMESTAMP_EXPIRED and keeps offset 0, and
        // switching sync off clears the offset. The finally block restores skew 0 for the other
        // tests that share the backend.
        backend.setSkewSeconds(1000);
        try (XPayApiClient synced = client(backend.baseUrl(), TOKEN, true);
             XPayApiClient unsynced = client(backend.baseUrl(), TOKEN, false)) {
            // A signed POST recovers too: its error body must be read for the backend's clock.
            CreateOrderRequest request = new CreateOrderRequest("srv-1", PLAYER, "Steve", new BigDecimal("10.5"), "alipay", 60);
            assertEquals(OrderStatus.WAIT_PAY, ApiClientTest.<OrderContext>await(
                    cb -> synced.createOrder(request, UUID.randomUUID(), cb)).getOrder().getStatus());
            assertEquals(1000, synced.getServerTimeOffsetSeconds(), 2);

            ApiException expired = assertThrows(ApiException.class, () -> await(unsynced::getPaymentChannels));
            assertEquals("TIMESTAMP_EXPIRED", expired.getCode());
            assertEquals(0, unsynced.getServerTimeOffsetSeconds());

            synced.setAutoTimeSyncEnabled(false);
            assertEquals(0, synced.getServerTimeOffsetSeconds());
        } finally {
            backend.setSkewSeconds(0);
        }
    }
}
