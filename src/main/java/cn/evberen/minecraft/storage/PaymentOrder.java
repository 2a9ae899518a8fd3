/*
 * Holds one payment order as an immutable value, created only through the nested Builder, whose
 * setters just record values. build() passes the builder to the private constructor, which does
 * all the checking: required text must be non-blank, money and status non-null, and currency must
 * be CNY. The constructor also lowercases the player UUID, brings money to scale 2, and uses
 * createdTime when updatedTime is zero. normalizeMoney is public, so callers can apply the same
 * amount rule before building.
 */
package cn.evberen.minecraft.storage;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.Objects;

public final class PaymentOrder {
  private final long id;
  private final String orderNo;
  private final String createIdempotencyKey;
  private final String requestFingerprint;
  private final String serverId;
  private final String playerUuid;
  private final String playerName;
  private final BigDecimal money;
  private final String currency;
  private final String payType;
  private final OrderStatus status;
  private final long createdTime;
  private final Long paidTime;
  private final Long deliveredTime;
  private final long updatedTime;
  private final Long lastCheckTime;
  private final Long nextCheckTime;
  private final String claimIdempotencyKey;
  private final String claimFingerprint;
  private final Integer claimCommandCount;
  private final String commandSetHash;
  private final String resultIdempotencyKey;
  private final String resultFingerprint;
  private final String deliveryTokenCiphertext;
  private final String rewardSnapshotHash;
  private final String failStage;
  private final String failCode;
  private final long version;

  /**
   * Only the seven text fields passed to requireText, plus money and status, are validated. Times,
   * the claim, result and delivery fields, failStage, failCode, id and version are copied as
   * given, so the boxed and String ones may be null. Blank text or a wrong currency throws
   * IllegalArgumentException, missing money or status throws NullPointerException, and money
   * needing more than two decimals throws ArithmeticException.
   */
  private PaymentOrder(Builder builder) {
    id = builder.id;
    orderNo = requireText(builder.orderNo, "orderNo");
    createIdempotencyKey = requireText(builder.createIdempotencyKey, "createIdempotencyKey");
    requestFingerprint = requireText(builder.requestFingerprint, "requestFingerprint");
    serverId = requireText(builder.serverId, "serverId");
    // Locale.ROOT keeps the lowercasing independent of the default locale, so the same UUID given
    // in upper or mixed case is stored as one value, e.g. "AB-CD" becomes "ab-cd".
    playerUuid = requireText(builder.playerUuid, "playerUuid").toLowerCase(Locale.ROOT);
    playerName = requireText(builder.playerName, "playerName");
    money = normalizeMoney(Objects.requireNonNull(builder.money, "money"));
    // The builder starts at CNY, but setCurrency(null) clears it, so null is mapped back to CNY
    // here; any other value, including lowercase "cny", is rejected below.
    currency = builder.currency == null ? "CNY" : builder.currency;
    if (!"CNY".equals(currency)) {
      throw new IllegalArgumentException("Only CNY is supported");
    }
    payType = requireText(builder.payType, "payType");
    status = Objects.requireNonNull(builder.status, "status");
    createdTime = builder.createdTime;
    paidTime = builder.paidTime;
    deliveredTime = builder.deliveredTime;
    // Zero means unset: with createdTime 1000 and no setUpdatedTime call, updatedTime becomes
    // 1000; an explicit 0 cannot be kept.
    updatedTime = builder.updatedTime == 0 ? builder.createdTime : builder.updatedTime;
    lastCheckTime = builder.lastCheckTime;
    nextCheckTime = builder.nextCheckTime;
    claimIdempotencyKey = builder.claimIdempotencyKey;
    claimFingerprint = builder.claimFingerprint;
    claimCommandCount = builder.claimCommandCount;
    commandSetHash = builder.commandSetHash;
    resultIdempotencyKey = builder.resultIdempotencyKey;
    resultFingerprint = builder.resultFingerprint;
    deliveryTokenCiphertext = builder.deliveryTokenCiphertext;
    rewardSnapshotHash = builder.rewardSnapshotHash;
    failStage = builder.failStage;
    failCode = builder.failCode;
    version = builder.version;
  }

  /**
   * Rejects null, empty and whitespace-only values but returns the value untrimmed, so " x " is
   * kept with its spaces.
   */
  private static String requireText(String value, String field) {
    if (value == null || value.trim().isEmpty()) {
      throw new IllegalArgumentException(field + " is required");
    }
    return value;
  }

  /**
   * RoundingMode.UNNECESSARY only pads: 10.5 becomes 10.50, while 10.555 throws
   * ArithmeticException instead of being rounded. A null amount fails on the setScale call with
   * NullPointerException.
   */
  public static BigDecimal normalizeMoney(BigDecimal amount) {
    BigDecimal normalized = amount.setScale(2, RoundingMode.UNNECESSARY);
    // The limit string has 19 characters, 16 integer digits plus the point and two decimals, so
    // 9999999999999999.99 passes while 12345678901234567.00, length 20, is rejected; zero and
    // negatives fail the signum test first.
    if (normalized.signum() <= 0 || normalized.toPlainString().length() > "9999999999999999.99".length()) {
      throw new IllegalArgumentException("money must be positive and fit DECIMAL(18,2)");
    }
    return normalized;
  }

  public static Builder builder() {
    return new Builder();
  }

  public long getId() {
    return id;
  }

  public String getOrderNo() {
    return orderNo;
  }

  public String getCreateIdempotencyKey() {
    return createIdempotencyKey;
  }

  public String getRequestFingerprint() {
    return requestFingerprint;
  }

  public String getServerId() {
    return serverId;
  }

  /**
   * Always lowercase, as set by the constructor.
   */
  public String getPlayerUuid() {
    return playerUuid;
  }

  public String getPlayerName() {
    return playerName;
  }

  /**
   * Always positive with scale 2, as produced by normalizeMoney.
   */
  public BigDecimal getMoney() {
    return money;
  }

  public String getCurrency() {
    return currency;
  }

  public String getPayType() {
    return payType;
  }

  public OrderStatus getStatus() {
    return status;
  }

  public long getCreatedTime() {
    return createdTime;
  }

  public Long getPaidTime() {
    return paidTime;
  }

  public Long getDeliveredTime() {
    return deliveredTime;
  }

  public long getUpdatedTime() {
    return updatedTime;
  }

  public Long getLastCheckTime() {
    return lastCheckTime;
  }

  public Long getNextCheckTime() {
    return nextCheckTime;
  }

  public String getClaimIdempotencyKey() {
    return claimIdempotencyKey;
  }

  public String getClaimFingerprint() {
    return claimFingerprint;
  }

  public Integer getClaimCommandCount() {
    return claimCommandCount;
  }

  public String getCommandSetHash() {
    return commandSetHash;
  }

  public String getResultIdempotencyKey() {
    return resultIdempotencyKey;
  }

  public String getResultFingerprint() {
    return resultFingerprint;
  }

  public String getDeliveryTokenCiphertext() {
    return deliveryTokenCiphertext;
  }

  public String getRewardSnapshotHash() {
    return rewardSnapshotHash;
  }

  public String getFailStage() {
    return failStage;
  }

  public String getFailCode() {
    return failCode;
  }

  public long getVersion() {
    return version;
  }

  /**
   * Setters store values without any check, so a bad value is only reported when build() runs.
   */
  public static final class Builder {
    private long id;
    private String orderNo;
    private String createIdempotencyKey;
    private String requestFingerprint;
    private String serverId;
    private String playerUuid;
    private String playerName;
    private BigDecimal money;
    private String currency = "CNY";
    private String payType;
    /**
     * A built order starts as WAIT_PAY unless setStatus is called; setStatus(null) makes build()
     * throw.
     */
    private OrderStatus status = OrderStatus.WAIT_PAY;
    private long createdTime;
    private Long paidTime;
    private Long deliveredTime;
    private long updatedTime;
    private Long lastCheckTime;
    private Long nextCheckTime;
    private String claimIdempotencyKey;
    private String claimFingerprint;
    private Integer claimCommandCount;
    private String commandSetHash;
    private String resultIdempotencyKey;
    private String resultFingerprint;
    private String deliveryTokenCiphertext;
    private String rewardSnapshotHash;
    private String failStage;
    private String failCode;
    /**
     * id, createdTime and version stay 0 unless set.
     */
    private long version;

    public Builder setId(long id) { this.id = id; return this; }
    public Builder setOrderNo(String orderNo) { this.orderNo = orderNo; return this; }
    public Builder setCreateIdempotencyKey(String value) { createIdempotencyKey = value; return this; }
    public Builder setRequestFingerprint(String value) { requestFingerprint = value; return this; }
    public Builder setServerId(String serverId) { this.serverId = serverId; return this; }
    public Builder setPlayerUuid(String playerUuid) { this.playerUuid = playerUuid; return this; }
    public Builder setPlayerName(String playerName) { this.playerName = playerName; return this; }
    public Builder setMoney(BigDecimal money) { this.money = money; return this; }
    public Builder setCurrency(String currency) { this.currency = currency; return this; }
    public Builder setPayType(String payType) { this.payType = payType; return this; }
    public Builder setStatus(OrderStatus status) { this.status = status; return this; }
    public Builder setCreatedTime(long createdTime) { this.createdTime = createdTime; return this; }
    public Builder setPaidTime(Long paidTime) { this.paidTime = paidTime; return this; }
    public Builder setDeliveredTime(Long deliveredTime) { this.deliveredTime = deliveredTime; return this; }
    public Builder setUpdatedTime(long updatedTime) { this.updatedTime = updatedTime; return this; }
    public Builder setLastCheckTime(Long lastCheckTime) { this.lastCheckTime = lastCheckTime; return this; }
    public Builder setNextCheckTime(Long nextCheckTime) { this.nextCheckTime = nextCheckTime; return this; }
    public Builder setClaimIdempotencyKey(String value) { claimIdempotencyKey = value; return this; }
    public Builder setClaimFingerprint(String value) { claimFingerprint = value; return this; }
    public Builder setClaimCommandCount(Integer value) { claimCommandCount = value; return this; }
    public Builder setCommandSetHash(String value) { commandSetHash = value; return this; }
    public Builder setResultIdempotencyKey(String value) { resultIdempotencyKey = value; return this; }
    public Builder setResultFingerprint(String value) { resultFingerprint = value; return this; }
    public Builder setDeliveryTokenCiphertext(String value) { deliveryTokenCiphertext = value; return this; }
    public Builder setRewardSnapshotHash(String value) { rewardSnapshotHash = value; return this; }
    public Builder setFailStage(String failStage) { this.failStage = failStage; return this; }
    public Builder setFailCode(String failCode) { this.failCode = failCode; return this; }
    public Builder setVersion(long version) { this.version = version; return this; }

    /**
     * Leaves the builder unchanged, so it can be called again, each call validating the current
     * values and returning a new order.
     */
    public PaymentOrder build() {
      return new PaymentOrder(this);
    }
  }
}
