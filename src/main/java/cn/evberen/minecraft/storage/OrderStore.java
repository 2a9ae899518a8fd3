package cn.evberen.minecraft.storage;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

/**
 * Storage contract for orders, gift purchases, recharge totals, reward claims and retryable
 * operations. The tables behind it come from createTables.
 */
public interface OrderStore extends AutoCloseable {
  void createTables();

  void saveOrder(PaymentOrder order);

  Optional<PaymentOrder> findOrder(String orderNo);

  /**
   * Takes the status and version the caller last read, matching the version column. The boolean
   * reports whether the row was changed.
   */
  boolean updateOrderStatus(String orderNo, OrderStatus expectedStatus, long expectedVersion, OrderStatus newStatus, Long paidTime, Long deliveredTime, String failStage, String failCode);

  void scheduleNextCheck(String orderNo, long lastCheckTime, long nextCheckTime);

  List<PaymentOrder> findOrdersDueForCheck(long now, int batchSize);

  List<PaymentOrder> findOrdersByPlayer(String playerUuid, int limit);

  int countOrdersForPlayer(String playerUuid);

  void saveGiftOrder(GiftSnapshot gift);

  Optional<GiftSnapshot> findDeliveryRecord(String orderNo);

  int countDeliveryRecords(String playerUuid, String giftId);

  boolean reserveGiftPurchase(GiftReservation reservation, int maxBuyCount);

  void completeGiftReservation(String requestId, GiftSnapshot gift);

  void deleteDeliveryRecords(String requestId);

  BigDecimal sumRechargeTotal(String playerUuid);

  List<RechargeRankEntry> listCumulativeRewards(int limit);

  BigDecimal adjustPlayerRechargeTotal(String playerUuid, String playerName, BigDecimal delta, RechargeOperation operation, String operator);

  Optional<RewardClaimStatus> findClaimByKey(String playerUuid, String rewardId);

  boolean beginRewardClaim(String playerUuid, String rewardId, String playerName, String rewardName, BigDecimal requiredTotal, List<String> commands);

  boolean isRewardClaimed(String playerUuid, String rewardId);

  boolean releaseGiftReservation(String requestId, String playerUuid);

  boolean completeGiftPurchase(String requestId, String orderNo);

  void saveOperation(OperationRecord operation);

  Optional<OperationRecord> findOperation(OperationType operationType, String idempotencyKey);

  /**
   * owner and leaseUntil match the lease_owner and lease_until columns, the lease a caller takes
   * on the operations returned.
   */
  List<OperationRecord> findOperationsDue(long now, int batchSize, String owner, long leaseUntil);

  boolean markOperationSucceeded(OperationType operationType, String idempotencyKey, String orderNo);

  boolean markOperationPending(OperationType operationType, String idempotencyKey, String failCode, long nextAttemptTime, String owner);

  boolean markOperationFailed(OperationType operationType, String idempotencyKey, String owner, String failCode);

  int deleteOldLogs(long retentionStartTime);

  void saveDeliveryRecord(DeliveryRecord record);

  void prepareDelivery(String orderNo, String commandSetHash, String rewardSnapshotHash, String deliveryTokenCiphertext, String resultIdempotencyKey, List<DeliveryRecord> records, OperationRecord resultOperation);

  boolean reserveGiftSlot(String requestId, long now, String playerUuid, String giftId, String orderNo);

  List<DeliveryRecord> findGiftOrdersByPlayer(String playerUuid);

  List<DeliveryRecord> listRecentGiftOrders(int limit);

  boolean isGiftLimitReached(String playerUuid, int limit);

  boolean markDeliveryFinished(String orderNo, int commandIndex, String requiredStatus);

  boolean completeCommand(String orderNo, int commandIndex, DeliveryStatus status, String resultCode);

  boolean completeDelivery(String orderNo, int commandCount, String failStage);

  int countUnfinishedDeliveries(String orderNo);

  String getDatabaseVersion();

  void savePluginMeta(String key, String value, String detail);

  /**
   * Redeclared without a throws clause, so try-with-resources on an OrderStore need not catch
   * Exception.
   */
  @Override
  void close();
}
