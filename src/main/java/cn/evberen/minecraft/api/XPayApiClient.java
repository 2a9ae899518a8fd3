/*
 * Public methods each choose an HTTP method, path, optional query map, optional JSON body map,
 * optional idempotency key and a Mapper, and hand them to call, which queues the work on a
 * four-thread pool. On a worker, call encodes the query and body once and passes them to send.
 * send builds a signed HttpURLConnection and turns any non-2xx status into an ApiException, using
 * failure for error answers; call then maps a 2xx body into the callback value. The only state
 * shared between calls is autoTimeSync and serverTimeOffsetSeconds: failure writes the offset
 * after a TIMESTAMP_EXPIRED answer, and every later send adds it to its signing timestamp.
 */
package cn.evberen.minecraft.api;

import cn.evberen.minecraft.codec.Json;
import cn.evberen.minecraft.gift.RechargeConfig;
import cn.evberen.minecraft.order.CreateOrderRequest;
import cn.evberen.minecraft.order.Order;
import cn.evberen.minecraft.order.OrderContext;
import cn.evberen.minecraft.promotion.PromotionBindingRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Client of the payment backend. Every call runs on the client's own worker threads and answers
 * exactly once, through onSuccess or onFailure; an exception thrown by a callback is only logged.
 * Requests are signed with HmacSigner (server id and token), carry the caller's idempotency key
 * and are never redirected or retried, except once after the backend reports a clock difference
 * while automatic time sync is on.
 */
public final class XPayApiClient implements AutoCloseable {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final Logger LOGGER = Logger.getLogger(XPayApiClient.class.getName());

    /**
     * Kept without a trailing slash, because every path given to send starts with "/" and is
     * appended directly.
     */
    private final String baseUrl;
    private final String serverId;
    private final HmacSigner signer;
    /**
     * Handed to HttpURLConnection in milliseconds; there a value of 0 means no timeout at all.
     */
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    /**
     * The queue is unbounded, so a call is never refused while the client is open; after close,
     * calls throw RejectedExecutionException.
     */
    private final ExecutorService executor;
    /**
     * Read on worker threads by call (whether to retry) and by failure (whether to move the
     * offset); volatile, so a change made from another thread is seen by the next request.
     */
    private volatile boolean autoTimeSync;
    /** Backend time minus local time, in seconds, added to every signing timestamp. */
    private volatile long serverTimeOffsetSeconds;

    public XPayApiClient(RechargeConfig config) {
        // Strips every trailing slash, so a base URL ending in "//" and the same URL with no slash
        // give the same result.
        this.baseUrl = config.getBaseUrl().replaceAll("/+$", "");
        this.serverId = config.getServerId();
        // The same server id is also sent by send in the X-XPay-Server-Id header.
        this.signer = new HmacSigner(config.getServerId(), config.getApiToken());
        this.connectTimeoutMillis = config.getConnectTimeoutMillis();
        this.readTimeoutMillis = config.getReadTimeoutMillis();
        this.autoTimeSync = config.isAutoTimeSync();
        // Counts threads made by this pool's factory, so their names run McXPay-API-1,
        // McXPay-API-2 and so on.
        final AtomicInteger threads = new AtomicInteger();
        // Four threads, so at most four requests of this client are in flight at once; the rest
        // wait in the queue.
        this.executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable task) {
                Thread thread = new Thread(task, "McXPay-API-" + threads.incrementAndGet());
                // Daemon threads do not keep the JVM running when the client is never closed.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public void createOrder(CreateOrderRequest request, UUID requestId, ApiCallback<OrderContext> callback) {
        // The caller's UUID becomes the Idempotency-Key header, so calling again with the same
        // UUID sends the same key; among the fixed endpoints only this and reportPromotionBinding
        // send a key, and requestJsonAsync sends whatever its caller gives.
        call("POST", "/api/xpay/v1/orders", null, request.toMap(), requestId.toString(), null, callback,
                new Mapper<OrderContext>() {
                    @Override
                    public OrderContext map(byte[] body) {
                        // The envelope's data member must be an object; prepay_id, pay_url and
                        // payment_link may be absent and come back null, but a present non-string
                        // value throws ClassCastException, which call reports as INVALID_RESPONSE.
                        Map<String, Object> data = data(body);
                        return new OrderContext(Order.fromMap(data), optional(data, "prepay_id"),
                                optional(data, "pay_url"), optional(data, "payment_link"));
                    }
                });
    }

    public void getOrder(String orderNo, ApiCallback<Order> callback) {
        call("GET", "/api/xpay/v1/orders/" + orderNo, null, null, null, null, callback, new Mapper<Order>() {
            @Override
            public Order map(byte[] body) {
                return Order.fromMap(data(body));
            }
        });
    }

    /** Numbers the backend does not know are left out of the result. */
    public void getOrders(List<String> orderNos, ApiCallback<List<Order>> callback) {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        // Copied into a new list, which Json writes as a JSON array under order_nos.
        body.put("order_nos", new ArrayList<String>(orderNos));
        call("POST", "/api/xpay/v1/orders/query", null, body, null, null, callback, ORDER_LIST);
    }

    /** This server's orders of the player that are still waiting, paid or being delivered. */
    public void listActiveOrders(UUID playerUuid, int limit, ApiCallback<List<Order>> callback) {
        // encodeQuery sorts these by key, so the query text comes out as limit=...,
        // player_uuid=..., status=active in that order.
        Map<String, Object> query = new LinkedHashMap<String, Object>();
        query.put("player_uuid", playerUuid.toString());
        query.put("status", "active");
        // The int is turned into text by encodeQuery through String.valueOf, e.g. 20 becomes
        // limit=20.
        query.put("limit", limit);
        call("GET", "/api/xpay/v1/orders", query, null, null, null, callback, ORDER_LIST);
    }

    /** Paid orders not yet claimed for delivery, oldest first. */
    public void listDeliveryReadyOrders(int limit, ApiCallback<List<Order>> callback) {
        // A singleton map is enough, since encodeQuery copies whatever map it gets into a TreeMap.
        call("GET", "/api/xpay/v1/orders/delivery-ready", Collections.singletonMap("limit", limit), null, null, null,
                callback, ORDER_LIST);
    }

    public void getPaymentChannels(ApiCallback<List<String>> callback) {
        call("GET", "/api/xpay/v1/payment-channels", null, null, null, null, callback, new Mapper<List<String>>() {
            @Override
            public List<String> map(byte[] body) {
                List<String> channels = new ArrayList<String>();
                // Every item must be a string; any other item makes the cast throw
                // ClassCastException, which call reports as INVALID_RESPONSE.
                for (Object item : items(body)) {
                    channels.add((String) item);
                }
                return channels;
            }
        });
    }

    /** Downloads the QR image from a path relative to the base URL, as raw bytes. */
    public void downloadQrImage(String payUrlPath, ApiCallback<byte[]> callback) {
        // Asks for image/png instead of JSON; the mapper returns the body unchanged, so an empty
        // 2xx body gives an empty array rather than an error.
        call("GET", payUrlPath, null, null, null, "image/png", callback, new Mapper<byte[]>() {
            @Override
            public byte[] map(byte[] body) {
                return body;
            }
        });
    }

    /** Passes the whole response envelope ({"data": ...}) to the callback; an empty body gives an empty map. */
    public void requestJsonAsync(String method, String path, Map<String, ?> query, Map<String, ?> body,
                                 String idempotencyKey, ApiCallback<Map<String, Object>> callback) {
        // ENVELOPE checks nothing about data, so any JSON object body counts as success.
        call(method, path, query, body, idempotencyKey, null, callback, ENVELOPE);
    }

    public void getPromotionBinding(UUID playerUuid, ApiCallback<Map<String, Object>> callback) {
        // Like requestJsonAsync, the whole envelope is handed back without checking its data
        // member.
        call("GET", "/api/xpay/v1/promotion/bindings/" + playerUuid, null, null, null, null, callback, ENVELOPE);
    }

    /** The request's own id is the idempotency key. */
    public void reportPromotionBinding(PromotionBindingRequest request, ApiCallback<Map<String, Object>> callback) {
        call("POST", "/api/xpay/v1/promotion/bindings", null, request.toMap(), request.requestId.toString(), null,
                callback, ENVELOPE);
    }

    /** Turning time sync off also clears the current offset. */
    public void setAutoTimeSyncEnabled(boolean enabled) {
        // Enabling leaves the offset as it is, zero after a disable, until the next
        // TIMESTAMP_EXPIRED answer sets it.
        autoTimeSync = enabled;
        if (!enabled) {
            serverTimeOffsetSeconds = 0L;
        }
    }

    public boolean isAutoTimeSyncEnabled() {
        return autoTimeSync;
    }

    public long getServerTimeOffsetSeconds() {
        return serverTimeOffsetSeconds;
    }

    /**
     * Calls still queued are dropped without a callback; calls already running finish and answer.
     */
    @Override
    public void close() {
        executor.shutdownNow();
    }

    private interface Mapper<T> {
        /** Turns a 2xx body into the callback value; any RuntimeException means an invalid response. */
        T map(byte[] body);
    }

    /**
     * Also the first step of data(), so every mapper except the QR one parses through here; a body
     * that is not a JSON object throws IllegalArgumentException.
     */
    private static final Mapper<Map<String, Object>> ENVELOPE = new Mapper<Map<String, Object>>() {
        @Override
        public Map<String, Object> map(byte[] body) {
            return body.length == 0 ? new LinkedHashMap<String, Object>() : Json.parseObject(new String(body, UTF8));
        }
    };

    /**
     * Each item must be a JSON object for Order.fromMap; any other item fails the cast and the
     * call answers INVALID_RESPONSE.
     */
    private static final Mapper<List<Order>> ORDER_LIST = new Mapper<List<Order>>() {
        @Override
        @SuppressWarnings("unchecked")
        public List<Order> map(byte[] body) {
            List<Order> orders = new ArrayList<Order>();
            for (Object item : items(body)) {
                orders.add(Order.fromMap((Map<String, Object>) item));
            }
            return orders;
        }
    };

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(byte[] body) {
        // A missing, null or non-object data member, e.g. {"data":[]}, is rejected here.
        Object data = ENVELOPE.map(body).get("data");
        if (!(data instanceof Map)) {
            throw new IllegalArgumentException("Response has no data object");
        }
        return (Map<String, Object>) data;
    }

    private static List<?> items(byte[] body) {
        // The list must sit at data.items; {"data":{}} fails here.
        Object items = data(body).get("items");
        if (!(items instanceof List)) {
            throw new IllegalArgumentException("Response has no data.items array");
        }
        return (List<?>) items;
    }

    private static String optional(Map<String, Object> data, String field) {
        // An absent field gives null; a value of another type makes the cast throw
        // ClassCastException.
        return (String) data.get(field);
    }

    private <T> void call(final String method, final String path, final Map<String, ?> query, final Map<String, ?> body,
                          final String idempotencyKey, final String accept, final ApiCallback<T> callback,
                          final Mapper<T> mapper) {
        // Everything, including encoding the query and body, happens on a worker, so apart from a
        // refused submit every problem reaches the caller only through the callback.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                T value;
                try {
                    // Encoded once, before any attempt, so a retry signs and sends exactly the
                    // same query text and body bytes.
                    String queryText = encodeQuery(query);
                    byte[] bytes = body == null ? null : Json.toJson(body).getBytes(UTF8);
                    Response response;
                    try {
                        response = send(method, path, queryText, bytes, idempotencyKey, accept);
                    } catch (ApiException exception) {
                        // Signing with a synced offset is tried once more, with a new timestamp and
                        // nonce and the same idempotency key.
                        if (!autoTimeSync || !"TIMESTAMP_EXPIRED".equals(exception.getCode())) {
                            throw exception;
                        }
                        // By now failure has moved serverTimeOffsetSeconds if the backend gave a
                        // time, so this attempt stamps a corrected timestamp; e.g. first stamp
                        // 1000, backend time 1060, offset 60, retry stamps about 1060. A failure
                        // of this second attempt is not caught here and goes to the callback.
                        response = send(method, path, queryText, bytes, idempotencyKey, accept);
                    }
                    try {
                        value = mapper.map(response.body);
                    } catch (RuntimeException exception) {
                        // Retryable: a claim or report must not fail for good on a garbled answer.
                        throw new ApiException(response.status, "INVALID_RESPONSE", "支付平台返回格式异常: "
                                + exception.getMessage(), true, response.requestId, null, exception);
                    }
                } catch (ApiException exception) {
                    answer(callback, null, exception);
                    return;
                } catch (RuntimeException exception) {
                    // What reaches here comes from outside send and the mapper, such as
                    // Json.toJson rejecting an unsupported body value, and is answered as a
                    // non-retryable CLIENT_ERROR with status 0; String.valueOf turns a null
                    // message into the text "null".
                    answer(callback, null, new ApiException(0, "CLIENT_ERROR", String.valueOf(exception.getMessage()),
                            false, null, null, exception));
                    return;
                }
                // Called after the try, so an exception thrown by onSuccess can never lead to a
                // second answer through onFailure.
                answer(callback, value, null);
            }
        });
    }

    private static <T> void answer(ApiCallback<T> callback, T value, ApiException failure) {
        // Only RuntimeException is caught; an Error thrown by a callback still propagates out of
        // the worker's task.
        try {
            if (failure == null) {
                callback.onSuccess(value);
            } else {
                callback.onFailure(failure);
            }
        } catch (RuntimeException exception) {
            LOGGER.log(Level.WARNING, "McXPay API callback failed", exception);
        }
    }

    /**
     * Status, raw body and the id to report: the backend's X-Request-Id header, or the id this
     * attempt generated.
     */
    private static final class Response {
        private final int status;
        private final byte[] body;
        private final String requestId;

        private Response(int status, byte[] body, String requestId) {
            this.status = status;
            this.body = body;
            this.requestId = requestId;
        }
    }

    private Response send(String method, String path, String query, byte[] body, String idempotencyKey,
                          String accept) throws ApiException {
        // A fresh id per attempt, so a retried call sends a different X-Request-Id but the same
        // Idempotency-Key.
        String requestId = UUID.randomUUID().toString();
        HttpURLConnection connection = null;
        try {
            // query is the encoded text from call and never null; e.g. path /api/xpay/v1/orders
            // with query limit=20 becomes baseUrl + "/api/xpay/v1/orders?limit=20".
            URL url = new URL(baseUrl + path + (query.isEmpty() ? "" : "?" + query));
            connection = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so a 3xx status reaches the checks below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(connectTimeoutMillis);
            connection.setReadTimeout(readTimeoutMillis);
            connection.setRequestMethod(method);
            // Whole local seconds plus the synced offset; e.g. local time 1000 s with offset 60
            // stamps 1060.
            String timestamp = Long.toString(System.currentTimeMillis() / 1000L + serverTimeOffsetSeconds);
            // 32 hex characters, new on every attempt.
            String nonce = UUID.randomUUID().toString().replace("-", "");
            // This same value is signed, so a request without a body signs an empty content type
            // together with an empty byte array.
            String contentType = body == null ? "" : JSON_TYPE;
            connection.setRequestProperty("Accept", accept == null ? "application/json" : accept);
            connection.setRequestProperty("User-Agent", "McXPay-Plugin");
            connection.setRequestProperty("X-Request-Id", requestId);
            connection.setRequestProperty("X-XPay-Server-Id", serverId);
            connection.setRequestProperty("X-XPay-Timestamp", timestamp);
            connection.setRequestProperty("X-XPay-Nonce", nonce);
            // Signs the URL path without its query; the query text is signed separately as passed,
            // so it must be the exact text placed in the URL.
            connection.setRequestProperty("X-XPay-Signature", signer.sign(method, url.getPath(), timestamp, nonce,
                    contentType, query, body == null ? new byte[0] : body));
            if (idempotencyKey != null) {
                connection.setRequestProperty("Idempotency-Key", idempotencyKey);
            }
            // The output stream is closed before getResponseCode, which then reads the answer.
            if (body != null) {
                connection.setRequestProperty("Content-Type", contentType);
                connection.setDoOutput(true);
                OutputStream output = connection.getOutputStream();
                try {
                    output.write(body);
                } finally {
                    output.close();
                }
            }
            // Sends the request if nothing was written yet and waits for the status line; a
            // timeout here arrives as an IOException.
            int status = connection.getResponseCode();
            String responseId = connection.getHeaderField("X-Request-Id");
            // Falls back to this attempt's own id when the backend sends none.
            if (responseId == null) {
                responseId = requestId;
            }
            if (status >= 200 && status < 300) {
                return new Response(status, read(connection.getInputStream()), responseId);
            }
            if (status >= 300 && status < 400) {
                // The Location header travels in the exception, and the call is marked not
                // retryable.
                throw new ApiException(status, "ORDER_REDIRECT", "支付平台返回重定向", false, responseId,
                        connection.getHeaderField("Location"), null);
            }
            // getErrorStream can be null, which read turns into an empty array; the Date header
            // comes in milliseconds, or 0 when missing, for failure's time sync.
            throw failure(status, read(connection.getErrorStream()), responseId, connection.getHeaderFieldDate("Date", 0L));
        } catch (IOException exception) {
            // Covers connect and read timeouts as well as stream errors; reported as retryable
            // with status 0.
            throw new ApiException(0, "NETWORK_ERROR", "无法连接支付平台: " + exception.getMessage(), true,
                    requestId, null, exception);
        } finally {
            if (connection != null) {
                // Runs on every path, including after an ApiException thrown above.
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the error envelope {"error": {"code", "message", "retryable"}, "request_id"}; without
     * one the code is HTTP_status. A TIMESTAMP_EXPIRED answer updates the time offset from the
     * backend's server_time (or its Date header) while automatic time sync is on.
     */
    @SuppressWarnings("unchecked")
    private ApiException failure(int status, byte[] body, String requestId, long dateMillis) {
        String code = "HTTP_" + status;
        String message = "支付平台返回 HTTP " + status;
        // Defaults from the status alone: 5xx, 429 and 408 are retryable, e.g. a 503 with an HTML
        // body gives code HTTP_503, retryable.
        boolean retryable = status >= 500 || status == 429 || status == 408;
        Object serverTime = null;
        try {
            // An empty body makes parseObject throw IllegalArgumentException, caught below, so the
            // defaults stand.
            Map<String, Object> envelope = Json.parseObject(new String(body, UTF8));
            if (envelope.get("error") instanceof Map) {
                Map<String, Object> error = (Map<String, Object>) envelope.get("error");
                // An empty code string keeps the HTTP_ default.
                if (error.get("code") instanceof String && !((String) error.get("code")).isEmpty()) {
                    code = (String) error.get("code");
                }
                if (error.get("message") instanceof String) {
                    message = (String) error.get("message");
                }
                if (error.get("retryable") instanceof Boolean) {
                    retryable = (Boolean) error.get("retryable");
                }
                // Only taken from inside error; a server_time at the envelope's top level is not
                // read.
                serverTime = error.get("server_time");
            }
            if (envelope.get("request_id") instanceof String) {
                // The envelope's request id replaces the header's in the exception.
                requestId = (String) envelope.get("request_id");
            }
        } catch (IllegalArgumentException ignored) {
            // Not a JSON error envelope; the HTTP status decides.
        }
        if ("TIMESTAMP_EXPIRED".equals(code) && autoTimeSync) {
            // Prefers error.server_time in seconds; otherwise the Date header, its milliseconds
            // cut down to seconds.
            long serverSeconds = serverTime instanceof Number ? ((Number) serverTime).longValue() : dateMillis / 1000L;
            // Zero means neither source gave a time, so the offset is left as it was; e.g. backend
            // 1060 and local 1000 set the offset to 60.
            if (serverSeconds > 0L) {
                serverTimeOffsetSeconds = serverSeconds - System.currentTimeMillis() / 1000L;
            }
        }
        return new ApiException(status, code, message, retryable, requestId);
    }

    private static byte[] read(InputStream input) throws IOException {
        // A null stream, as getErrorStream may give, reads as an empty array.
        if (input == null) {
            return new byte[0];
        }
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        } finally {
            // The stream is closed even when a read fails.
            input.close();
        }
    }

    /** Keys sorted, UTF-8 percent-encoded per RFC 3986 and joined with '&'; the signature covers this text. */
    private static String encodeQuery(Map<String, ?> query) {
        // Both null and an empty map give empty text, which send treats as no query.
        if (query == null || query.isEmpty()) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        // TreeMap sorts the keys in natural String order, so the same map always yields the same
        // signed text.
        for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(query).entrySet()) {
            if (text.length() > 0) {
                text.append('&');
            }
            // Values go through String.valueOf, so a null value becomes the text null.
            text.append(encode(entry.getKey())).append('=').append(encode(String.valueOf(entry.getValue())));
        }
        return text.toString();
    }

    private static String encode(String value) {
        try {
            // URLEncoder does form encoding; the replacements bring it to RFC 3986 form, e.g. "a
            // b*~" becomes "a+b*%7E" and then "a%20b%2A~". A literal plus is already %2B, so the
            // first replace only changes spaces.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException exception) {
            // UTF-8 is a standard charset that every JVM must support.
            throw new IllegalStateException(exception);
        }
    }
}
