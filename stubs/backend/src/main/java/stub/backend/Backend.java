/* Stand-in for the remote payment (billing) backend: not the real service; it answers every order unpaid. */
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the remote payment (billing) backend of the McXPay plug-in. It is not the real
 * service: it serves https on 127.0.0.1 with a certificate it makes for itself, checks each
 * request's HMAC signature and timestamp with the same server id and token as the plug-in's
 * config, keeps orders, store syncs, web-store checkout requests and promotion bindings in memory,
 * and answers every order as unpaid. It never marks an order paid and offers no path to pay; only
 * a test's own code may change an {@link OrderRecord}'s status.
 *
 * <pre>
 * java -jar backend-stub-server.jar --port 8443 --server-id srv-1 --token &lt;token&gt;
 *      [--updates &lt;folder with McXPay-x.y.z.jar&gt;] [--dir &lt;folder for its key and trust store&gt;]
 *      [--channels &lt;enabled payment channels, default alipay,wechat&gt;]
 * </pre>
 * A small console on stdin queues checkout requests, sets a clock skew and shows what it keeps.
 */
public final class Backend {
    static final String STORE_PASSWORD = "changeit";
    private static final String API = "/api/xpay/v1/";
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).serializeNulls().disableHtmlEscaping().create();
    private static final long WINDOW_SECONDS = 300;

    /** An order as the stand-in keeps it. Tests may set status, paidTime and the web-order fields. */
    public static final class OrderRecord {
        public final String orderNo, serverId, playerUuid, playerName, productName, money, payType, createdTime;
        public final long expiresAtSeconds;
        final String paymentLink;
        public volatile String status = "WAIT_PAY";
        public volatile String paidTime, deliveredTime, failCode, productId;
        public volatile List<String> rewardCommands;
        volatile String deliveryToken;
        volatile Map<String, Object> claim, result;

        public OrderRecord(String orderNo, String serverId, String playerUuid, String playerName, String productName,
                           String money, String payType, long validSeconds, String paymentLink) {
            this.orderNo = orderNo;
            this.serverId = serverId;
            this.playerUuid = playerUuid;
            this.playerName = playerName;
            this.productName = productName;
            this.money = money;
            this.payType = payType;
            Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
            this.createdTime = now.toString();
            this.expiresAtSeconds = now.getEpochSecond() + validSeconds;
            this.paymentLink = paymentLink;
        }

        Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("order_no", orderNo);
            m.put("server_id", serverId);
            m.put("player_uuid", playerUuid);
            m.put("player_name", playerName);
            m.put("money", money);
            m.put("currency", "CNY");
            m.put("pay_type", payType);
            m.put("status", status);
            m.put("created_time", createdTime);
            m.put("paid_time", paidTime);
            m.put("delivered_time", deliveredTime);
            m.put("fail_code", failCode);
            m.put("product_id", productId);
            m.put("product_name", productName);
            m.put("reward_commands", rewardCommands);
            return m;
        }
    }

    /** A web-store checkout request queued by a tester, claimed by the plug-in. */
    public static final class CheckoutRequest {
        public final String requestId = UUID.randomUUID().toString();
        public final String playerUuid, playerName, productId, payType, price;
        public final String expiresAt = Instant.now().plus(15, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS).toString();
        public volatile String state = "QUEUED", orderNo, errorCode;
        volatile long claimedAt;

        CheckoutRequest(String playerUuid, String playerName, String productId, String payType, String price) {
            this.playerUuid = playerUuid;
            this.playerName = playerName;
            this.productId = productId;
            this.payType = payType;
            this.price = price;
        }
    }

    /** An answer the stand-in sends; 2xx answers to keyed requests are kept for replays. */
    private record Reply(int status, String contentType, byte[] body, String fingerprint) {
        static Reply json(int status, Object value) {
            return new Reply(status, "application/json; charset=utf-8",
                    GSON.toJson(value).getBytes(StandardCharsets.UTF_8), null);
        }

        static Reply data(Object data) {
            Map<String, Object> envelope = new LinkedHashMap<>();
            envelope.put("data", data);
            return json(200, envelope);
        }
    }

    private static final class Fail extends RuntimeException {
        final int status;
        final String code;
        final boolean retryable;
        final Long serverTime;

        Fail(int status, String code, String message, boolean retryable, Long serverTime) {
            super(message);
            this.status = status;
            this.code = code;
            this.retryable = retryable;
            this.serverTime = serverTime;
        }
    }

    private static Fail fail(int status, String code, String message) {
        return new Fail(status, code, message, status >= 500 || status == 429 || status == 408, null);
    }

    /** The orders by number; tests read and change them directly. */
    public final Map<String, OrderRecord> orders = new ConcurrentHashMap<>();
    /** Checkout requests in the order they were queued. */
    public final Map<String, CheckoutRequest> checkouts = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Map<String, Object>> bindings = new ConcurrentHashMap<>();
    private final Map<String, Reply> replies = new ConcurrentHashMap<>();
    private final Map<String, Long> nonces = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong();
    private final String serverId, token;
    private final Path updateDir;
    private final SSLContext clientSsl;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private volatile long skewSeconds;
    /** The enabled payment channels ("--channels"; default alipay and wechat). */
    volatile List<String> channels = List.of("alipay", "wechat");
    private volatile Map<String, Object> storeSync;
    private volatile String storeSyncTime;

    private Backend(int port, String serverId, String token, Path updateDir, Path dir) throws Exception {
        this.serverId = serverId;
        this.token = token;
        this.updateDir = updateDir;
        Files.createDirectories(dir);
        Path keyStoreFile = dir.resolve("backend-keystore.p12");
        if (!Files.exists(keyStoreFile)) {
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keyStoreFile.toString(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                    .redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + output);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            keys.load(in, STORE_PASSWORD.toCharArray());
        }
        Certificate certificate = keys.getCertificate("backend");
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("backend", certificate);
        try (OutputStream out = Files.newOutputStream(dir.resolve("backend-truststore.p12"))) {
            trust.store(out, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, STORE_PASSWORD.toCharArray());
        SSLContext serverSsl = SSLContext.getInstance("TLS");
        serverSsl.init(kmf.getKeyManagers(), null, null);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        clientSsl = SSLContext.getInstance("TLS");
        clientSsl.init(null, tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverSsl));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts the stand-in in this JVM; port 0 picks a free port. Key and trust store go to dir. */
    public static Backend start(int port, String serverId, String token, Path updateDir, Path dir) throws Exception {
        return new Backend(port, serverId, token, updateDir, dir);
    }

    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** An SSLContext that trusts this stand-in's certificate (for clients in the same JVM). */
    public SSLContext clientSslContext() {
        return clientSsl;
    }

    public void setSkewSeconds(long seconds) {
        skewSeconds = seconds;
    }

    /** Queues a web-store checkout request, as a player's purchase on the website would. */
    public CheckoutRequest queueCheckout(String playerUuid, String playerName, String productId, String payType, String price) {
        CheckoutRequest request = new CheckoutRequest(playerUuid, playerName, productId, payType, price);
        checkouts.put(request.requestId, request);
        return request;
    }

    /** The last store catalogue the plug-in synced, or null. */
    public Map<String, Object> storeSync() {
        return storeSync;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private long now() {
        return Instant.now().getEpochSecond() + skewSeconds;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String requestId = exchange.getRequestHeaders().getFirst("X-Request-Id");
        if (requestId == null) requestId = UUID.randomUUID().toString();
        exchange.getResponseHeaders().set("X-Request-Id", requestId);
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            expireOrders();
            if (!path.startsWith(API)) {
                reply = publicRoute(method, path);
            } else {
                String query = exchange.getRequestURI().getRawQuery();
                checkSignature(exchange, method, path, query, body);
                String key = exchange.getRequestHeaders().getFirst("Idempotency-Key");
                String fingerprint = method + " " + path + " " + sha256Hex(body);
                synchronized (this) {
                    Reply earlier = key == null ? null : replies.get(key);
                    if (earlier != null && !earlier.fingerprint().equals(fingerprint)) {
                        throw fail(409, "IDEMPOTENCY_CONFLICT", "同一幂等键的请求内容不同");
                    }
                    reply = earlier != null ? earlier : route(method, path.substring(API.length()), query(query),
                            body.length == 0 ? Map.of() : object(GSON.fromJson(new String(body, StandardCharsets.UTF_8), Object.class)),
                            exchange.getRequestHeaders().getFirst("Host"));
                    if (earlier == null && key != null && reply.status() / 100 == 2) {
                        reply = new Reply(reply.status(), reply.contentType(), reply.body(), fingerprint);
                        replies.put(key, reply);
                    }
                }
            }
        } catch (Fail f) {
            reply = error(f.status, f.code, f.getMessage(), f.retryable, f.serverTime, requestId);
        } catch (IllegalArgumentException | ClassCastException | JsonParseException e) {
            reply = error(400, "BAD_REQUEST", String.valueOf(e.getMessage()), false, null, requestId);
        } catch (RuntimeException e) {
            reply = error(500, "INTERNAL_ERROR", String.valueOf(e), true, null, requestId);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType());
        exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private static Reply error(int status, String code, String message, boolean retryable, Long serverTime, String requestId) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        error.put("retryable", retryable);
        if (serverTime != null) error.put("server_time", serverTime);
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("error", error);
        envelope.put("request_id", requestId);
        return Reply.json(status, envelope);
    }

    private void checkSignature(HttpExchange exchange, String method, String path, String query, byte[] body) {
        String sid = exchange.getRequestHeaders().getFirst("X-XPay-Server-Id");
        String timestamp = exchange.getRequestHeaders().getFirst("X-XPay-Timestamp");
        String nonce = exchange.getRequestHeaders().getFirst("X-XPay-Nonce");
        String signature = exchange.getRequestHeaders().getFirst("X-XPay-Signature");
        if (sid == null || timestamp == null || nonce == null || signature == null || !serverId.equals(sid)) {
            throw fail(401, "SIGNATURE_INVALID", "缺少签名或服务器 ID 不匹配");
        }
        long now = now();
        long sent;
        try {
            sent = Long.parseLong(timestamp);
        } catch (NumberFormatException e) {
            throw fail(401, "SIGNATURE_INVALID", "时间戳格式错误");
        }
        if (Math.abs(sent - now) > WINDOW_SECONDS) {
            throw new Fail(401, "TIMESTAMP_EXPIRED", "请求时间与平台时间相差过大", true, now);
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String message = String.join("\n", method.toUpperCase(), path, timestamp, sid, nonce,
                contentType == null ? "" : contentType, query == null ? "" : query, sha256Hex(body));
        if (!MessageDigest.isEqual(hmacHex(message).getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8))) {
            throw fail(401, "SIGNATURE_INVALID", "签名校验失败");
        }
        nonces.values().removeIf(seen -> seen < now - 2 * WINDOW_SECONDS);
        if (nonces.putIfAbsent(nonce, now) != null) {
            throw fail(401, "NONCE_REUSED", "请求随机数已使用");
        }
    }

    private void expireOrders() {
        long now = Instant.now().getEpochSecond();
        for (OrderRecord order : orders.values()) {
            synchronized (order) {
                if ("WAIT_PAY".equals(order.status) && now >= order.expiresAtSeconds) {
                    order.failCode = "PAYMENT_EXPIRED";
                    order.status = "FAILED";
                }
            }
        }
    }

    private static final Pattern ORDER_PATH = Pattern.compile("orders/([A-Za-z0-9_-]{1,64})(/qrcode|/delivery/claim|/delivery/result)?");
    private static final Pattern CHECKOUT_PATH = Pattern.compile("store/checkout-requests/([0-9a-fA-F-]{36})/(complete|reject)");

    private Reply route(String method, String path, Map<String, String> query, Map<String, Object> body, String host) {
        Matcher m;
        if (path.equals("orders") && method.equals("POST")) return createOrder(body, host);
        if (path.equals("orders") && method.equals("GET")) return listActive(query);
        if (path.equals("orders/query") && method.equals("POST")) {
            List<Object> items = new ArrayList<>();
            for (Object no : list(body.get("order_nos"))) {
                OrderRecord order = orders.get(String.valueOf(no));
                if (order != null && order.serverId.equals(serverId)) items.add(order.toMap());
            }
            return Reply.data(Map.of("items", items));
        }
        if (path.equals("orders/delivery-ready") && method.equals("GET")) {
            List<Object> items = new ArrayList<>();
            orders.values().stream().filter(o -> o.serverId.equals(serverId) && "PAY_SUCCESS".equals(o.status))
                    .sorted((a, b) -> a.createdTime.compareTo(b.createdTime)).limit(limit(query, 50))
                    .forEach(o -> items.add(o.toMap()));
            return Reply.data(Map.of("items", items));
        }
        if (path.equals("payment-channels") && method.equals("GET")) return Reply.data(Map.of("items", channels));
        if ((m = ORDER_PATH.matcher(path)).matches()) {
            OrderRecord order = orders.get(m.group(1));
            if (order == null) throw fail(404, "ORDER_NOT_FOUND", "订单不存在");
            String action = m.group(2) == null ? "" : m.group(2);
            if (action.isEmpty() && method.equals("GET")) return Reply.data(order.toMap());
            if (action.equals("/qrcode") && method.equals("GET")) return qrCode(order);
            if (action.equals("/delivery/claim") && method.equals("POST")) return claimDelivery(order, body);
            if (action.equals("/delivery/result") && method.equals("POST")) return reportResult(order, body);
        }
        if (path.equals("store/sync") && method.equals("PUT")) {
            if (!body.equals(storeSync)) System.out.println("[backend] store sync received: " + GSON.toJson(body));
            storeSync = body;
            storeSyncTime = Instant.now().toString();
            return Reply.data(Map.of("synced_at", storeSyncTime));
        }
        if (path.equals("store/checkout-requests/claim") && method.equals("POST")) return claimCheckouts(body);
        if ((m = CHECKOUT_PATH.matcher(path)).matches() && method.equals("POST")) return finishCheckout(m.group(1), m.group(2), body);
        if (path.startsWith("promotion/bindings")) return promotion(method, path.substring("promotion/bindings".length()), body);
        throw fail(404, "NOT_FOUND", "接口不存在: " + method + " " + path);
    }

    private Reply createOrder(Map<String, Object> body, String host) {
        if (!serverId.equals(body.get("server_id"))) throw fail(403, "SERVER_ID_MISMATCH", "订单的服务器 ID 与签名不一致");
        String payType = string(body, "pay_type");
        if (!channels.contains(payType)) throw fail(400, "PAY_TYPE_UNSUPPORTED", "不支持的支付方式");
        String money = string(body, "money");
        if (!money.matches("\\d{1,16}(\\.\\d{1,2})?") || new BigDecimal(money).signum() <= 0) {
            throw fail(400, "AMOUNT_INVALID", "金额无效");
        }
        if (!"CNY".equals(body.get("currency"))) throw fail(400, "CURRENCY_UNSUPPORTED", "只支持 CNY");
        String player = UUID.fromString(string(body, "player_uuid")).toString();
        long valid = body.get("expire_seconds") instanceof Number n && n.longValue() > 0 ? n.longValue() : 900;
        String orderNo = "XP" + System.currentTimeMillis() + String.format("%04d", sequence.incrementAndGet() % 10000);
        long expires = Instant.now().getEpochSecond() + valid;
        String link = "https://" + host + "/pay/" + orderNo + "?expires=" + expires + "&signature=" + hmacHex(orderNo + ":" + expires);
        OrderRecord order = new OrderRecord(orderNo, serverId, player, string(body, "player_name"),
                (String) body.get("product_name"), new BigDecimal(money).setScale(2).toPlainString(), payType, valid, link);
        orders.put(orderNo, order);
        System.out.println("[backend] order " + orderNo + " created: " + order.money + " " + payType + " for " + order.playerName);
        Map<String, Object> data = order.toMap();
        data.put("pay_url", "/api/xpay/v1/orders/" + orderNo + "/qrcode");
        data.put("prepay_id", "PP" + orderNo);
        data.put("payment_link", link);
        return Reply.data(data);
    }

    private Reply listActive(Map<String, String> query) {
        String player = query.getOrDefault("player_uuid", "");
        List<Object> items = new ArrayList<>();
        orders.values().stream()
                .filter(o -> o.serverId.equals(serverId) && o.playerUuid.equalsIgnoreCase(player))
                .filter(o -> List.of("WAIT_PAY", "PAY_SUCCESS", "DELIVERING").contains(o.status))
                .sorted((a, b) -> a.createdTime.compareTo(b.createdTime)).limit(limit(query, 20))
                .forEach(o -> items.add(o.toMap()));
        return Reply.data(Map.of("items", items));
    }

    /** The payment page without its query, at high error correction, so the map's 94-pixel QR with its badge still scans. */
    private Reply qrCode(OrderRecord order) {
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            MatrixToImageWriter.writeToStream(
                    new QRCodeWriter().encode(order.paymentLink.substring(0, order.paymentLink.indexOf('?')),
                            BarcodeFormat.QR_CODE, 256, 256, Map.of(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H,
                                    EncodeHintType.MARGIN, 1)), "PNG", png);
            return new Reply(200, "image/png", png.toByteArray(), null);
        } catch (WriterException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Reply claimDelivery(OrderRecord order, Map<String, Object> body) {
        synchronized (order) {
            if (!"PAY_SUCCESS".equals(order.status)) {
                throw fail(409, "ORDER_STATE_CONFLICT", "订单状态为 " + order.status + "，不能领取发货");
            }
            string(body, "instance_id");
            order.claim = body;
            order.deliveryToken = UUID.randomUUID().toString().replace("-", "");
            order.status = "DELIVERING";
        }
        System.out.println("[backend] order " + order.orderNo + " claimed for delivery");
        return Reply.data(Map.of("order_no", order.orderNo, "status", order.status, "delivery_token", order.deliveryToken));
    }

    private Reply reportResult(OrderRecord order, Map<String, Object> body) {
        synchronized (order) {
            if (order.deliveryToken == null || !order.deliveryToken.equals(body.get("delivery_token"))) {
                throw fail(403, "DELIVERY_TOKEN_INVALID", "发货令牌无效");
            }
            if ("DELIVERING".equals(order.status)) {
                boolean allSucceeded = true;
                for (Object item : list(body.get("command_results"))) {
                    allSucceeded &= "SUCCESS".equals(object(item).get("status"));
                }
                order.result = body;
                order.deliveredTime = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
                order.failCode = allSucceeded ? null : "DELIVERY_FAILED";
                order.status = allSucceeded ? "FINISHED" : "FAILED";
                System.out.println("[backend] order " + order.orderNo + " delivery reported: " + order.status
                        + " (" + body.get("summary") + ")");
            }
        }
        return Reply.data(Map.of("order_no", order.orderNo, "status", order.status));
    }

    private Reply claimCheckouts(Map<String, Object> body) {
        String instance = string(body, "instanceId");
        long limit = body.get("limit") instanceof Number n ? n.longValue() : 10;
        long now = System.currentTimeMillis();
        List<Object> items = new ArrayList<>();
        synchronized (checkouts) {
            for (CheckoutRequest request : checkouts.values()) {
                // A claimed request that is neither completed nor rejected within 30 s is offered again.
                boolean open = "QUEUED".equals(request.state) || ("CLAIMED".equals(request.state) && now - request.claimedAt > 30_000);
                if (items.size() >= limit || !open || Instant.parse(request.expiresAt).toEpochMilli() < now) continue;
                request.state = "CLAIMED";
                request.claimedAt = now;
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("request_id", request.requestId);
                item.put("player_uuid", request.playerUuid);
                item.put("player_name", request.playerName);
                item.put("product_id", request.productId);
                item.put("pay_type", request.payType);
                item.put("price", request.price);
                item.put("expires_at", request.expiresAt);
                items.add(item);
                System.out.println("[backend] checkout " + request.requestId + " claimed by " + instance);
            }
        }
        return Reply.data(Map.of("items", items));
    }

    private Reply finishCheckout(String requestId, String action, Map<String, Object> body) {
        CheckoutRequest request = checkouts.get(requestId);
        if (request == null) throw fail(404, "CHECKOUT_REQUEST_NOT_FOUND", "结账请求不存在");
        if (action.equals("reject")) {
            request.errorCode = string(body, "errorCode");
            request.state = "REJECTED";
        } else {
            OrderRecord order = orders.get(string(body, "orderNo"));
            if (order == null) throw fail(404, "ORDER_NOT_FOUND", "订单不存在");
            request.orderNo = order.orderNo;
            request.state = "COMPLETED";
            order.productId = request.productId;
            order.rewardCommands = productCommands(request.productId);
        }
        System.out.println("[backend] checkout " + requestId + " " + request.state.toLowerCase()
                + (request.errorCode == null ? " with order " + request.orderNo : ": " + request.errorCode));
        return Reply.data(Map.of("request_id", requestId, "state", request.state));
    }

    /** The encoded commands of a product from the last store sync, or null. */
    private List<String> productCommands(String productId) {
        Map<String, Object> sync = storeSync;
        if (sync == null) return null;
        for (Object product : list(sync.get("products"))) {
            if (productId.equals(object(product).get("id"))) {
                List<String> commands = new ArrayList<>();
                for (Object command : list(object(product).get("commands"))) commands.add(String.valueOf(command));
                return commands;
            }
        }
        return null;
    }

    private Reply promotion(String method, String rest, Map<String, Object> body) {
        if (method.equals("GET") && rest.startsWith("/")) {
            String player = UUID.fromString(rest.substring(1)).toString();
            return Reply.data(bindings.getOrDefault(player, Map.of("player_uuid", player, "state", "UNBOUND")));
        }
        if (!method.equals("POST") || !rest.isEmpty()) throw fail(404, "NOT_FOUND", "接口不存在");
        String player = UUID.fromString(string(body, "playerUuid")).toString();
        Map<String, Object> current = bindings.getOrDefault(player, Map.of("state", "UNBOUND"));
        String state = String.valueOf(current.get("state"));
        String channelId = (String) current.get("channel_id");
        switch (String.valueOf(body.get("action"))) {
            case "auto" -> {
                String channelToken = string(body, "channelToken");
                if (!channelToken.matches("[A-Za-z0-9_-]{43}")) throw fail(400, "CHANNEL_TOKEN_INVALID", "渠道令牌无效");
                if (state.equals("UNBOUND")) {
                    state = "BOUND";
                    channelId = channelToken.substring(0, 8);
                }
            }
            case "set" -> {
                state = "BOUND";
                channelId = string(body, "channelId");
            }
            case "clear" -> {
                state = "BLOCKED";
                channelId = null;
            }
            case "reset" -> {
                state = "UNBOUND";
                channelId = null;
            }
            default -> throw fail(400, "ACTION_INVALID", "未知的操作");
        }
        Map<String, Object> binding = new LinkedHashMap<>();
        binding.put("player_uuid", player);
        binding.put("state", state);
        binding.put("channel_id", channelId);
        binding.put("channel_name", channelId == null ? null : "渠道 " + channelId);
        binding.put("actor", body.get("actor"));
        bindings.put(player, binding);
        return Reply.data(binding);
    }

    private static final Pattern JAR_NAME = Pattern.compile("McXPay-([0-9A-Za-z][0-9A-Za-z._-]{0,31})\\.jar");

    private Reply publicRoute(String method, String path) {
        try {
            if (!method.equals("GET")) throw fail(405, "METHOD_NOT_ALLOWED", "只支持 GET");
            if (path.equals("/public/plugin/update")) {
                File newest = null;
                String version = null;
                File[] files = updateDir == null ? null : updateDir.toFile().listFiles();
                for (File file : files == null ? new File[0] : files) {
                    Matcher m = JAR_NAME.matcher(file.getName());
                    if (m.matches() && (version == null || compareVersions(m.group(1), version) > 0)) {
                        newest = file;
                        version = m.group(1);
                    }
                }
                if (newest == null) throw fail(404, "NO_UPDATE", "更新目录中没有插件文件");
                byte[] jar = Files.readAllBytes(newest.toPath());
                Map<String, Object> manifest = new LinkedHashMap<>();
                manifest.put("version", version);
                manifest.put("download_url", "/downloads/" + newest.getName());
                manifest.put("sha256", sha256Hex(jar));
                manifest.put("size", (long) jar.length);
                return Reply.json(200, manifest);
            }
            if (path.startsWith("/downloads/") && updateDir != null
                    && JAR_NAME.matcher(path.substring("/downloads/".length())).matches()) {
                Path jar = updateDir.resolve(path.substring("/downloads/".length()));
                if (Files.isRegularFile(jar)) return new Reply(200, "application/java-archive", Files.readAllBytes(jar), null);
            }
            if (path.startsWith("/pay/") && orders.get(path.substring(5)) != null) {
                OrderRecord order = orders.get(path.substring(5));
                return text("订单 " + order.orderNo + "，金额 " + order.money + " 元，状态 " + order.status
                        + "。这是支付平台的替身，不提供支付。");
            }
            if (path.equals("/store/" + serverId)) {
                return text(storeSync == null ? "尚未收到商城同步。" : "商城目录（" + storeSyncTime + "）：\n" + GSON.toJson(storeSync));
            }
            throw fail(404, "NOT_FOUND", "页面不存在");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply text(String text) {
        return new Reply(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8), null);
    }

    /** Numeric segments compare as numbers, others as text; missing segments count as "0". */
    static int compareVersions(String a, String b) {
        String[] x = a.split("[.-]"), y = b.split("[.-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
            int c = p.matches("\\d{1,18}") && q.matches("\\d{1,18}") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
            if (c != 0) return c;
        }
        return 0;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static long limit(Map<String, String> query, long fallback) {
        try {
            return Math.max(1, Math.min(1000, Long.parseLong(query.getOrDefault("limit", String.valueOf(fallback)))));
        } catch (NumberFormatException e) {
            throw fail(400, "BAD_REQUEST", "limit 无效");
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Object value) {
        if (!(value instanceof Map)) throw new IllegalArgumentException("需要 JSON 对象");
        return (Map<String, Object>) value;
    }

    private static List<?> list(Object value) {
        return value instanceof List<?> l ? l : List.of();
    }

    private static String string(Map<String, Object> body, String field) {
        if (!(body.get(field) instanceof String s) || s.isEmpty()) throw fail(400, "BAD_REQUEST", "缺少字段 " + field);
        return s;
    }

    static String sha256Hex(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String hmacHex(String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(token.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new LinkedHashMap<>(Map.of("--port", "8443", "--dir", "backend-data"));
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i], args[i + 1]);
        if (!options.containsKey("--server-id") || !options.containsKey("--token")) {
            System.err.println("usage: --server-id ID --token TOKEN [--port 8443] [--updates DIR] [--dir backend-data] [--channels alipay,wechat]");
            System.exit(2);
        }
        Path dir = Path.of(options.get("--dir"));
        Backend backend = start(Integer.parseInt(options.get("--port")), options.get("--server-id"), options.get("--token"),
                options.containsKey("--updates") ? Path.of(options.get("--updates")) : null, dir);
        if (options.containsKey("--channels")) backend.channels = List.of(options.get("--channels").split(","));
        System.out.println("[backend] payment-backend stand-in on " + backend.baseUrl()
                + "; trust store " + dir.resolve("backend-truststore.p12").toAbsolutePath() + " (password " + STORE_PASSWORD + ")");
        System.out.println("[backend] type 'help' for commands");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] word = line.trim().split("\\s+");
            switch (word[0]) {
                case "checkout" -> {
                    if (word.length != 6) {
                        System.out.println("usage: checkout <player-uuid> <player-name> <product-id> <alipay|wechat> <price>");
                        continue;
                    }
                    System.out.println("queued checkout " + backend.queueCheckout(word[1], word[2], word[3], word[4], word[5]).requestId);
                }
                case "skew" -> {
                    backend.setSkewSeconds(word.length > 1 ? Long.parseLong(word[1]) : 0);
                    System.out.println("clock skew " + backend.skewSeconds + " s");
                }
                case "orders" -> backend.orders.values().forEach(o -> System.out.println(GSON.toJson(o.toMap())));
                case "checkouts" -> backend.checkouts.values().forEach(c -> System.out.println(
                        c.requestId + " " + c.productId + " " + c.price + " " + c.state
                                + (c.orderNo != null ? " " + c.orderNo : "") + (c.errorCode != null ? " " + c.errorCode : "")));
                case "store" -> System.out.println(backend.storeSync == null ? "no store sync yet"
                        : backend.storeSyncTime + " " + GSON.toJson(backend.storeSync));
                case "stop" -> {
                    backend.stop();
                    return;
                }
                case "" -> { }
                default -> System.out.println("commands: checkout <player-uuid> <player-name> <product-id> <pay-type> <price> | "
                        + "skew <seconds> | orders | checkouts | store | stop");
            }
        }
    }
}
