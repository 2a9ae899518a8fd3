/*
 * Turns a remote Order into a local PaymentOrder row in an OrderStore and keeps that row's status
 * in line with later remote reports. Each entry point first looks up the row by order number.
 * Every path that returns a row checks its identity fields against the remote order and throws
 * IllegalArgumentException on a mismatch. syncOrder builds on createRemoteOrder, then updates the
 * stored status when it differs and reschedules the next check while payment is pending. Remote
 * timestamps are parsed as ISO-8601 instants into epoch milliseconds, and unparseable values count
 * as absent.
 */
package cn.evberen.minecraft.order;

import cn.evberen.minecraft.storage.OrderStore;
import cn.evberen.minecraft.storage.PaymentOrder;

import java.nio.charset.Charset;
import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

/** Builds local order rows from remote API orders and checks that they match. */
public final class OrderSynchronizer {

    /**
     * Fixes the charset for the bytes that are hashed, so keys and fingerprints do not depend on
     * the platform default.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private OrderSynchronizer() {
    }

    /**
     * Reuses an existing local row when one exists. Otherwise it inserts a new row whose next
     * check is now plus the check interval. Both paths verify identity against the remote order.
     */
    public static PaymentOrder createOrder(OrderStore store, Order remote, String createIdempotencyKey,
            String submissionFingerprint, int checkIntervalSeconds) {
        // An existing row wins: the given key and fingerprint are ignored and only identity is
        // checked.
        Optional<PaymentOrder> existing = store.findOrder(remote.getOrderNo());
        if (existing.isPresent()) {
            verifyLocalOrder(existing.get(), remote);
            return existing.get();
        }
        long now = System.currentTimeMillis();
        store.saveOrder(buildLocalOrder(remote, createIdempotencyKey, submissionFingerprint, now,
                Long.valueOf(now + checkIntervalSeconds * 1000L)));
        // Reads the row back instead of returning the built object, so the caller gets what the
        // store saved. A save that left no row throws IllegalStateException.
        PaymentOrder local = loadLocalOrder(store, remote.getOrderNo());
        verifyLocalOrder(local, remote);
        return local;
    }

    public static PaymentOrder createRemoteOrder(OrderStore store, Order remote, int checkIntervalSeconds) {
        Optional<PaymentOrder> existing = store.findOrder(remote.getOrderNo());
        if (existing.isPresent()) {
            verifyLocalOrder(existing.get(), remote);
            return existing.get();
        }
        // Name-based UUID of "remote:" plus the order number, so the same remote order always gets
        // the same idempotency key.
        String createIdempotencyKey = UUID.nameUUIDFromBytes(("remote:" + remote.getOrderNo()).getBytes(UTF8)).toString();
        // The fingerprint also depends only on the order number and a fixed prefix, so importing
        // the same remote order again gives identical values.
        String fingerprint = cn.evberen.minecraft.codec.Hashes.sha256Hex(
                ("remote-v1\n" + remote.getOrderNo()).getBytes(UTF8));
        long now = System.currentTimeMillis();
        // Only orders still waiting for payment get a next check time; the others are stored with
        // none.
        store.saveOrder(buildLocalOrder(remote, createIdempotencyKey, fingerprint, now,
                remote.getStatus() == OrderStatus.WAIT_PAY
                        ? Long.valueOf(now + checkIntervalSeconds * 1000L) : null));
        PaymentOrder local = loadLocalOrder(store, remote.getOrderNo());
        verifyLocalOrder(local, remote);
        return local;
    }

    public static PaymentOrder syncOrder(OrderStore store, Order remote, int checkIntervalSeconds) {
        // createRemoteOrder either finds or inserts the row, so a status comparison always has a
        // local row to work on.
        PaymentOrder local = createRemoteOrder(store, remote, checkIntervalSeconds);
        verifyLocalOrder(local, remote);
        // Maps by enum name, so every API status needs a storage status with the same name, or
        // valueOf throws.
        cn.evberen.minecraft.storage.OrderStatus incoming =
                cn.evberen.minecraft.storage.OrderStatus.valueOf(remote.getStatus().name());
        if (local.getStatus() != incoming) {
            // Passes the status and version just read along with the new status. A FAILED update
            // is tagged REMOTE and carries the remote fail code.
            store.updateOrderStatus(local.getOrderNo(), local.getStatus(), local.getVersion(), incoming,
                    parseInstant(remote.getPaidTime()), parseInstant(remote.getDeliveredTime()),
                    incoming == cn.evberen.minecraft.storage.OrderStatus.FAILED ? "REMOTE" : null,
                    remote.getFailCode());
            // Reloaded so the returned row shows what the store holds after the update.
            local = loadLocalOrder(store, local.getOrderNo());
            verifyLocalOrder(local, remote);
        }
        // While the order is still WAIT_PAY, every sync pushes the next check to now plus the
        // interval, even when the status did not change.
        if (incoming == cn.evberen.minecraft.storage.OrderStatus.WAIT_PAY) {
            long now = System.currentTimeMillis();
            store.scheduleNextCheck(local.getOrderNo(), now, now + checkIntervalSeconds * 1000L);
            local = loadLocalOrder(store, local.getOrderNo());
        }
        return local;
    }

    /**
     * Copies identity and timestamps from the remote order at version 0. A missing or unparseable
     * remote created time falls back to localCreatedTime, which also becomes the updated time.
     */
    private static PaymentOrder buildLocalOrder(Order remote, String createIdempotencyKey,
            String submissionFingerprint, long localCreatedTime, Long nextCheckTime) {
        return PaymentOrder.builder()
                .setOrderNo(remote.getOrderNo()).setCreateIdempotencyKey(createIdempotencyKey).setRequestFingerprint(submissionFingerprint)
                .setServerId(remote.getServerId()).setPlayerUuid(remote.getPlayerUuid().toString())
                .setPlayerName(remote.getPlayerName()).setMoney(remote.getAmount()).setPayType(remote.getPayType())
                .setStatus(cn.evberen.minecraft.storage.OrderStatus.valueOf(remote.getStatus().name()))
                .setCreatedTime(orDefault(parseInstant(remote.getCreatedTime()), localCreatedTime))
                .setPaidTime(parseInstant(remote.getPaidTime())).setDeliveredTime(parseInstant(remote.getDeliveredTime()))
                .setUpdatedTime(localCreatedTime).setNextCheckTime(nextCheckTime).setFailCode(remote.getFailCode())
                .setVersion(0L).build();
    }

    /**
     * Player UUIDs compare case-insensitively because the stored text may differ in case from
     * UUID.toString. Money compares by compareTo, so 10.0 and 10.00 match.
     */
    private static void verifyLocalOrder(PaymentOrder local, Order remote) {
        if (!local.getOrderNo().equals(remote.getOrderNo())
                || !local.getServerId().equals(remote.getServerId())
                || !local.getPlayerUuid().equalsIgnoreCase(remote.getPlayerUuid().toString())
                || !local.getPlayerName().equals(remote.getPlayerName())
                || local.getMoney().compareTo(remote.getAmount()) != 0
                || !local.getPayType().equals(remote.getPayType())) {
            throw new IllegalArgumentException("XPay remote order identity mismatch");
        }
    }

    private static PaymentOrder loadLocalOrder(OrderStore store, String orderNo) {
        Optional<PaymentOrder> local = store.findOrder(orderNo);
        if (!local.isPresent()) {
            throw new IllegalStateException("Local order was not saved: " + orderNo);
        }
        return local.get();
    }

    /**
     * Returns null for null, empty or non-ISO-8601 input, so a bad timestamp from the API leaves
     * the field empty instead of aborting the sync.
     */
    private static Long parseInstant(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return Instant.parse(value).toEpochMilli();
        } catch (RuntimeException exception) {
            return null;
        }
    }

    private static long orDefault(Long value, long defaultValue) {
        return value == null ? defaultValue : value.longValue();
    }
}
