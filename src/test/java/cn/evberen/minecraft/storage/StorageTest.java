/*
 * Runs one set of storage scenarios against OrderStore on both backends. Each parameterized test
 * receives "sqlite" or "mysql", gets a store with its tables created through open, and closes it
 * with try-with-resources. The order helpers build PaymentOrder rows with a fixed server id, pay
 * type and creation time. sha builds the prefixed hashes that delivery records and plans carry.
 * The scenarios cover idempotent saves, versioned status changes and due checks, gift reservations
 * against purchase limits, ordered command delivery with crash recovery, operation leases, reward
 * claims, and recharge totals with ranking.
 */
package cn.evberen.minecraft.storage;

import cn.evberen.minecraft.PluginHarness;
import cn.evberen.minecraft.codec.Hashes;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each storage job through OrderStore, on SQLite (temp folder) and on MariaDB at
 * 127.0.0.1:3306/test, where root has an empty password and the test creates its own user.
 */
class StorageTest {
    /**
     * JUnit gives each test method its own empty folder, so every SQLite run starts from a new
     * database file.
     */
    @TempDir
    File dir;

    /**
     * Opens the database file under data/xpay.db for SQLite, or connects with the harness
     * credentials and server id "srv-1" for MySQL. That id matches the one the order helpers stamp
     * on each order. createTables runs on both kinds before the store is returned.
     */
    private OrderStore open(String kind) throws Exception {
        OrderStore store;
        if (kind.equals("sqlite")) {
            store = new SqliteStore(new File(dir, "data/xpay.db"));
        } else {
            Map<String, Object> mysql = PluginHarness.mysql();
            store = new MysqlStorage(PluginHarness.MYSQL_URL, (String) mysql.get("storage.mysql.username"),
                    (String) mysql.get("storage.mysql.password"), "srv-1");
        }
        store.createTables();
        return store;
    }

    /**
     * The create idempotency key is derived as "key-" plus the order number. paidTime and
     * nextCheckTime may be null, and money is parsed from text so that its scale is kept.
     */
    private static PaymentOrder order(String orderNo, String player, String fingerprint, OrderStatus status,
                                      Long paidTime, Long nextCheckTime, String money) {
        return PaymentOrder.builder().setOrderNo(orderNo).setCreateIdempotencyKey("key-" + orderNo)
                .setRequestFingerprint(fingerprint).setServerId("srv-1").setPlayerUuid(player).setPlayerName("Steve")
                .setMoney(new BigDecimal(money)).setPayType("alipay").setStatus(status).setCreatedTime(1000L)
                .setPaidTime(paidTime).setNextCheckTime(nextCheckTime).build();
    }

    private static PaymentOrder order(String orderNo, String player, OrderStatus status) {
        // The fingerprint is the SHA-256 hex of the order number, so two calls with the same
        // number give the same request.
        return order(orderNo, player, Hashes.sha256Hex(orderNo.getBytes(StandardCharsets.UTF_8)), status, null, null, "10.00");
    }

    private static String sha(String text) {
        // Command, snapshot and plan hashes carry a "sha256:" prefix before the hex digest, the
        // form that the stored command hash is later compared with.
        return "sha256:" + Hashes.sha256Hex(text.getBytes(StandardCharsets.UTF_8));
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mysql"})
    void orderSaveIsIdempotentAndRejectsAnotherRequest(String kind) throws Exception {
        try (OrderStore store = open(kind)) {
            // Random player UUIDs keep counts per player apart from rows that other runs left in
            // the same database.
            String player = UUID.randomUUID().toString();
            PaymentOrder order = order("XP0000000001", player, OrderStatus.WAIT_PAY);
            store.saveOrder(order);
            // Saving the identical order again must neither throw nor add a row, as the count of 1
            // below confirms.
            store.saveOrder(order);
            PaymentOrder stored = store.findOrder("XP0000000001").get();
            // BigDecimal.equals also compares scale, so this asserts that 10.00 comes back with
            // two decimals and not as 10 or 10.0.
            assertEquals(new BigDecimal("10.00"), stored.getMoney());
            assertEquals(order.getRequestFingerprint(), stored.getRequestFingerprint());
            assertEquals(1, store.countOrdersForPlayer(player));
            // Same order number, but the fingerprint is the hash of a single zero byte rather than
            // of the number, so it counts as another request and is refused.
            assertThrows(StorageException.class, () -> store.saveOrder(
                    order("XP0000000001", player, Hashes.sha256Hex(new byte[1]), OrderStatus.WAIT_PAY, null, null, "10.00")));
        }
    }

    @Test
    void giftOrdersOfTwoPlayersAtOnceAreBothStoredInSqlite() throws Exception {
        try (OrderStore store = open("sqlite")) {
            // The command carries an executor tag in front of the command text, the stored form of
            // a gift command.
            List<String> commands = List.of("[MCXPAY_EXEC:CONSOLE] say hi");
            // Worker threads add failures to a thread-safe list, and the main thread checks it
            // only after both threads have joined.
            List<Throwable> failures = new java.util.concurrent.CopyOnWriteArrayList<>();
            Thread[] buyers = new Thread[2];
            for (int b = 0; b < buyers.length; b++) {
                // The prefixes XP0 and XP1 keep the two threads' order numbers apart, and each
                // thread runs 20 orders.
                String prefix = "XP" + b;
                buyers[b] = new Thread(() -> {
                    for (int i = 0; i < 20; i++) {
                        try {
                            String orderNo = prefix + String.format("%010d", i), player = UUID.randomUUID().toString();
                            long now = System.currentTimeMillis();
                            store.saveOrder(order(orderNo, player, OrderStatus.WAIT_PAY));
                            // A limit of -1 places no purchase limit, so only write contention
                            // between the threads could make a step fail.
                            store.reserveGiftPurchase(new GiftReservation(orderNo, player, "Steve", "vip", "VIP",
                                    new BigDecimal("10.00"), commands, now, now + 60000L), -1);
                            store.completeGiftReservation(orderNo, new GiftSnapshot(orderNo, player, "vip", "VIP",
                                    new BigDecimal("10.00"), commands, now));
                        } catch (RuntimeException failure) {
                            failures.add(failure);
                        }
                    }
                });
                buyers[b].start();
            }
            for (Thread buyer : buyers) buyer.join();
            assertEquals(List.of(), failures);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mysql"})
    void statusUpdateNeedsCurrentVersionAndPaidOrdersComeDueFirst(String kind) throws Exception {
        try (OrderStore store = open(kind)) {
            String player = UUID.randomUUID().toString();
            store.saveOrder(order("XP0000000001", player, OrderStatus.WAIT_PAY));
            store.saveOrder(order("XP0000000002", player, OrderStatus.WAIT_PAY));
            // After this call, one of the two waiting orders is due at time 2000, as the assertion
            // below shows.
            store.scheduleNextCheck("XP0000000002", 1000L, 5000L);
            assertEquals(1, store.findOrdersDueForCheck(2000L, 10).size());

            // The update succeeds only while the order is still WAIT_PAY at version 0. It moves
            // the order to PAY_SUCCESS with a paid time of 3000.
            assertTrue(store.updateOrderStatus("XP0000000002", OrderStatus.WAIT_PAY, 0L, OrderStatus.PAY_SUCCESS, 3000L, null, null, null));
            // The same expected state and version 0 now fail, because the update above raised the
            // version to 1, so a stale writer cannot overwrite the paid status.
            assertFalse(store.updateOrderStatus("XP0000000002", OrderStatus.WAIT_PAY, 0L, OrderStatus.FAILED, null, null, "POLL", "PAYMENT_EXPIRED"));
            PaymentOrder paid = store.findOrder("XP0000000002").get();
            assertEquals(OrderStatus.PAY_SUCCESS, paid.getStatus());
            assertEquals(1L, paid.getVersion());
            assertEquals(Long.valueOf(3000L), paid.getPaidTime());
            List<PaymentOrder> due = store.findOrdersDueForCheck(2000L, 10);
            // Both orders are now due, and the paid order is listed first.
            assertEquals("XP0000000002", due.get(0).getOrderNo());
            assertEquals(2, due.size());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mysql"})
    void giftReservationHoldsTheLimitUntilItBecomesAnOrder(String kind) throws Exception {
        try (OrderStore store = open(kind)) {
            String player = UUID.randomUUID().toString();
            long now = System.currentTimeMillis();
            List<String> commands = new ArrayList<String>();
            commands.add("give %player% diamond 1");
            GiftReservation first = new GiftReservation("req-1", player, "Steve", "vip", "VIP", new BigDecimal("6.00"), commands, now, now + 60000L);
            // differs from the first reservation in its request id and in the gift id's case.
            GiftReservation second = new GiftReservation("req-2", player, "Steve", "VIP", "VIP", new BigDecimal("6.00"), commands, now, now + 60000L);
            assertTrue(store.reserveGiftPurchase(first, 1));
            // Repeating the same request id is accepted again rather than counted twice.
            assertTrue(store.reserveGiftPurchase(first, 1));
            // At limit 1 the first reservation already uses the single purchase, so this one is
            // refused.
            assertFalse(store.reserveGiftPurchase(second, 1));
            // The same request passes once the limit is -1. It is then released so that it holds
            // nothing.
            assertTrue(store.reserveGiftPurchase(second, -1));
            store.releaseGiftReservation("req-2");

            store.saveOrder(order("XP0000000001", player, OrderStatus.WAIT_PAY));
            store.completeGiftReservation("req-1", new GiftSnapshot("XP0000000001", player, "vip", "VIP", new BigDecimal("6.00"), commands, now));
            // Releasing the reservation after completion does not undo the purchase: the completed
            // count stays 1 and a new reservation at limit 1 is still refused.
            store.releaseGiftReservation("req-1");
            assertEquals(commands, store.findGiftOrder("XP0000000001").get().getCommands());
            assertEquals(1, store.countCompletedGiftPurchases(player, "vip"));
            assertFalse(store.reserveGiftPurchase(second, 1));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mysql"})
    void deliveryPlanRunsCommandsInOrderAndRecoversUnfinishedOnes(String kind) throws Exception {
        try (OrderStore store = open(kind)) {
            String orderNo = "XP0000000001";
            store.saveOrder(order(orderNo, UUID.randomUUID().toString(), Hashes.sha256Hex(new byte[0]), OrderStatus.PAY_SUCCESS, 2000L, null, "10.00"));
            List<DeliveryRecord> records = new ArrayList<DeliveryRecord>();
            records.add(DeliveryRecord.create(orderNo, 0, "give Steve diamond 1", sha("give Steve diamond 1"), 3000L));
            records.add(DeliveryRecord.create(orderNo, 1, "say thanks", sha("say thanks"), 3000L));
            String claimHash = Hashes.sha256Hex("claim".getBytes(StandardCharsets.UTF_8));
            OperationRecord claim = OperationRecord.create(OperationType.CLAIM_DELIVERY, "claim-key", claimHash, "{\"command_count\":2}", orderNo, 3000L);
            // Preparing twice with identical arguments is idempotent. The same claim with another
            // snapshot hash is rejected.
            store.prepareDelivery(orderNo, sha("snapshot"), "claim-key", claimHash, sha("plan"), records, claim);
            store.prepareDelivery(orderNo, sha("snapshot"), "claim-key", claimHash, sha("plan"), records, claim);
            assertThrows(StorageException.class, () -> store.prepareDelivery(orderNo, sha("other"), "claim-key", claimHash, sha("plan"), records, claim));

            // Commands cannot start until attachDeliveryToken has moved the order to DELIVERING.
            assertFalse(store.startCommand(orderNo, 0));
            assertTrue(store.attachDeliveryToken(orderNo, 0L, "token-ciphertext", "result-key", claimHash));
            assertEquals(OrderStatus.DELIVERING, store.findOrder(orderNo).get().getStatus());
            // Command 1 cannot start before command 0 is done, and command 0 can start only once.
            assertFalse(store.startCommand(orderNo, 1));
            assertTrue(store.startCommand(orderNo, 0));
            assertFalse(store.startCommand(orderNo, 0));
            assertTrue(store.completeCommand(orderNo, 0, DeliveryStatus.SUCCESS, "ok"));
            assertTrue(store.startCommand(orderNo, 1));
            // Command 1 is left executing when recovery runs, so recovery marks exactly that one
            // UNKNOWN and lists it as uncertain, while command 0 keeps SUCCESS.
            assertEquals(1, store.recoverExecutingCommands("SERVER_RESTART_DURING_COMMAND"));
            List<DeliveryRecord> stored = store.findDeliveryRecords(orderNo);
            assertEquals(DeliveryStatus.SUCCESS, stored.get(0).getStatus());
            assertEquals(sha("give Steve diamond 1"), stored.get(0).getCommandHash());
            assertEquals(DeliveryStatus.UNKNOWN, stored.get(1).getStatus());
            assertEquals(1, store.listUncertainCommands(10).size());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mysql"})
    void operationLeaseBelongsToOneOwnerUntilReleased(String kind) throws Exception {
        try (OrderStore store = open(kind)) {
            // The instance id is a UUID string that stays the same between calls, and it serves as
            // the lease owner.
            String owner = store.getInstanceId();
            assertEquals(owner, store.getInstanceId());
            UUID.fromString(owner);
            OperationRecord report = OperationRecord.create(OperationType.REPORT_DELIVERY, "result-key", Hashes.sha256Hex(new byte[0]), "{}", null, 1000L);
            store.saveOperation(report);
            // Saving the same operation twice keeps a single row, so one operation is found due
            // below.
            store.saveOperation(report);

            // Claiming at time 2000 leases the operation to owner until 3000. While the lease
            // lasts, another owner finds nothing.
            assertEquals(1, store.findOperationsDue(2000L, 10, owner, 3000L).size());
            assertTrue(store.findOperationsDue(2000L, 10, "other", 3000L).isEmpty());
            // releaseOperations(3000) frees nothing and releaseOperations(3001) frees the lease. A
            // lease ending at 3000 is therefore released only by a cutoff after it.
            assertEquals(0, store.releaseOperations(3000L));
            assertEquals(1, store.releaseOperations(3001L));
            List<OperationRecord> again = store.findOperationsDue(4000L, 10, "other", 5000L);
            // Each claim counts as an attempt, so the second claim, by "other", makes the count 2.
            assertEquals(2, again.get(0).getAttemptCount());
            // owner no longer holds the lease, so its success mark fails. The current holder
            // reschedules the operation for 9000 with an error code.
            assertFalse(store.markOperationSucceeded(OperationType.REPORT_DELIVERY, "result-key", owner));
            assertTrue(store.markOperationPending(OperationType.REPORT_DELIVERY, "result-key", "other", 9000L, "NETWORK_ERROR"));
            OperationRecord pending = store.findOperation(OperationType.REPORT_DELIVERY, "result-key").get();
            assertEquals(OperationStatus.PENDING, pending.getStatus());
            assertEquals("NETWORK_ERROR", pending.getLastErrorCode());
            // The operation is due only once the check time reaches 9000. At exactly 9000 owner
            // claims it again and can then mark it succeeded.
            assertTrue(store.findOperationsDue(8999L, 10, owner, 9500L).isEmpty());
            assertEquals(1, store.findOperationsDue(9000L, 10, owner, 9500L).size());
            assertTrue(store.markOperationSucceeded(OperationType.REPORT_DELIVERY, "result-key", owner));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mysql"})
    void rewardClaimIsTakenOnceAndEndsClaimedUnknownOrReleased(String kind) throws Exception {
        try (OrderStore store = open(kind)) {
            String player = UUID.randomUUID().toString();
            List<String> commands = new ArrayList<String>();
            commands.add("give %player% gold_ingot 10");
            BigDecimal required = new BigDecimal("100.00");
            assertTrue(store.beginRewardClaim(player, "Steve", "r100", "百元奖励", required, commands));
            // A second begin for the same player and reward key is refused while the first claim
            // exists.
            assertFalse(store.beginRewardClaim(player, "Steve", "r100", "百元奖励", required, commands));
            assertTrue(store.markRewardClaimed(player, "r100"));
            // A claim that is marked claimed can no longer be cancelled.
            assertFalse(store.cancelRewardClaim(player, "r100"));
            assertEquals(RewardClaimStatus.CLAIMED, store.findClaimByKey(player, "r100").get());

            assertTrue(store.beginRewardClaim(player, "Steve", "r200", "二百元奖励", required, commands));
            assertTrue(store.markRewardClaimUnknown(player, "r200"));
            assertEquals(RewardClaimStatus.UNKNOWN, store.findClaimByKey(player, "r200").get());

            assertTrue(store.beginRewardClaim(player, "Steve", "r300", "三百元奖励", required, commands));
            // Cancelling an open claim removes it entirely, so no status is found afterwards.
            assertTrue(store.cancelRewardClaim(player, "r300"));
            assertFalse(store.findClaimByKey(player, "r300").isPresent());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mysql"})
    void rechargeTotalsAddPaidOrdersAndAdjustmentsAndRank(String kind) throws Exception {
        try (OrderStore store = open(kind)) {
            String steve = UUID.randomUUID().toString();
            String alex = UUID.randomUUID().toString();
            // The finished 10.10 order counts toward the total, and the waiting 99.00 order does
            // not.
            store.saveOrder(order("XP0000000001", steve, Hashes.sha256Hex(new byte[0]), OrderStatus.FINISHED, 2000L, null, "10.10"));
            store.saveOrder(order("XP0000000002", steve, Hashes.sha256Hex(new byte[0]), OrderStatus.WAIT_PAY, null, null, "99.00"));
            // compareTo ignores scale, unlike equals. Worked through: 10.10 + 5.20 = 15.30, then
            // TAKE 0.30 gives 15.00. SET replaces the total outright, here 20.05.
            assertEquals(0, new BigDecimal("15.30").compareTo(store.adjustPlayerRechargeTotal(steve, "Steve", new BigDecimal("5.20"), RechargeOperation.ADD, "admin")));
            assertEquals(0, new BigDecimal("15.00").compareTo(store.adjustPlayerRechargeTotal(steve, "Steve", new BigDecimal("0.30"), RechargeOperation.TAKE, "admin")));
            assertEquals(0, new BigDecimal("20.05").compareTo(store.adjustPlayerRechargeTotal(alex, "Alex", new BigDecimal("20.05"), RechargeOperation.SET, "admin")));
            // Taking 30 from a total of 20.05 would go below zero, so it is refused.
            assertThrows(IllegalArgumentException.class, () -> store.adjustPlayerRechargeTotal(alex, "Alex", new BigDecimal("30"), RechargeOperation.TAKE, "admin"));
            assertEquals(0, new BigDecimal("15.00").compareTo(store.sumRechargeTotal(steve)));

            List<RechargeRankEntry> ranking = store.listRechargeRanking(10);
            assertEquals(2, ranking.size());
            // The ranking is ordered by total, highest first: 20.05 before 15.00. The argument
            // limits the number of rows returned.
            assertEquals("Alex", ranking.get(0).getPlayerName());
            assertEquals(0, new BigDecimal("20.05").compareTo(ranking.get(0).getTotal()));
            assertEquals(0, new BigDecimal("15.00").compareTo(ranking.get(1).getTotal()));
            assertEquals(1, store.listRechargeRanking(1).size());
        }
    }
}
