/*
 * Declares the storage contract for payment orders, gift snapshots and purchase reservations,
 * recharge totals and ranking, reward claims, retryable operations, per-command delivery records
 * and a text log. Several mutators take the state the caller expects to find and return a boolean.
 * That expected state is an expected status and version, an owner, or a request id. Because the
 * store is AutoCloseable, callers close it when they are done with it.
 */
package cn.evberen.minecraft.storage;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

public interface OrderStore extends AutoCloseable {
  void createTables();

  void saveOrder(PaymentOrder order);

  Optional<PaymentOrder> findOrder(String orderNo);

  /**
   * Takes the status and version the caller expects alongside the new values, which ties the
   * change to the order as last read, for example the version from PaymentOrder.getVersion().
   * paidTime and deliveredTime are boxed, so null can be passed for either.
   */
  boolean updateOrderStatus(String orderNo, OrderStatus expectedStatus, long expectedVersion, OrderStatus newStatus, Long paidTime, Long deliveredTime, String failStage, String failCode);

  void scheduleNextCheck(String orderNo, long lastCheckTime, long nextCheckTime);

  List<PaymentOrder> findOrdersDueForCheck(long now, int batchSize);

  List<PaymentOrder> findOrdersByPlayer(String playerUuid, int limit);

  int countOrdersForPlayer(String playerUuid);

  void saveGiftOrder(GiftSnapshot gift);

  Optional<GiftSnapshot> findGiftOrder(String orderNo);

  int countCompletedGiftPurchases(String playerUuid, String giftId);

  boolean reserveGiftPurchase(GiftReservation reservation, int maxBuyCount);

  void completeGiftReservation(String requestId, GiftSnapshot gift);

  void releaseGiftReservation(String requestId);

  BigDecimal sumRechargeTotal(String playerUuid);

  List<RechargeRankEntry> listRechargeRanking(int limit);

  BigDecimal adjustPlayerRechargeTotal(String playerUuid, String playerName, BigDecimal delta, RechargeOperation operation, String operator);

  Optional<RewardClaimStatus> findClaimByKey(String playerUuid, String rewardId);

  boolean beginRewardClaim(String playerUuid, String playerName, String rewardId, String rewardName, BigDecimal requiredTotal, List<String> commands);

  boolean markRewardClaimed(String playerUuid, String rewardId);

  boolean cancelRewardClaim(String playerUuid, String rewardId);

  boolean markRewardClaimUnknown(String playerUuid, String rewardId);

  void saveOperation(OperationRecord operation);

  Optional<OperationRecord> findOperation(OperationType operationType, String idempotencyKey);

  /**
   * Takes an owner and a leaseUntil time besides now and batchSize; the markOperation methods
   * below take the same owner string.
   */
  List<OperationRecord> findOperationsDue(long now, int batchSize, String owner, long leaseUntil);

  boolean markOperationSucceeded(OperationType operationType, String idempotencyKey, String owner);

  boolean markOperationPending(OperationType operationType, String idempotencyKey, String owner, long nextAttemptTime, String failCode);

  boolean markOperationFailed(OperationType operationType, String idempotencyKey, String owner, String failCode);

  int releaseOperations(long now);

  void saveDeliveryRecord(DeliveryRecord record);

  void prepareDelivery(String orderNo, String rewardSnapshotHash, String claimIdempotencyKey, String claimFingerprint, String commandSetHash, List<DeliveryRecord> records, OperationRecord claimOperation);

  boolean attachDeliveryToken(String orderNo, long expectedVersion, String tokenCiphertext, String resultIdempotencyKey, String resultFingerprint);

  List<DeliveryRecord> findDeliveryRecords(String orderNo);

  List<DeliveryRecord> listUncertainCommands(int limit);

  boolean startCommand(String orderNo, int commandIndex);

  boolean returnCommandToPending(String orderNo, int commandIndex, String result);

  boolean completeCommand(String orderNo, int commandIndex, DeliveryStatus status, String resultCode);

  boolean markCommandUncertain(String orderNo, int commandIndex, String result);

  int recoverExecutingCommands(String result);

  String getInstanceId();

  void writeLog(String type, String orderNo, String content);

  /**
   * Redeclared without a throws clause, so closing an OrderStore, including in try-with-resources,
   * raises no checked exception.
   */
  @Override
  void close();
}
