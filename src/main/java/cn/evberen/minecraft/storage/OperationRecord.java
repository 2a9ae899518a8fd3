package cn.evberen.minecraft.storage;

import java.util.Objects;

/**
 * Durable record of one outbound side-effecting operation.
 *
 * <p>The stored request payload excludes secrets.</p>
 */
public final class OperationRecord {
    private final long id;
    private final OperationType type;
    private final String idempotencyKey;
    private final String requestFingerprint;
    private final String requestPayloadWithoutSecrets;
    private final String orderNo;
    private final OperationStatus status;
    private final int attemptCount;
    private final long nextAttemptTime;
    private final String leaseOwner;
    /**
     * Boxed so that no lease (SQL NULL) stays distinct from a lease ending at time 0.
     */
    private final Long leaseUntil;
    private final String lastErrorCode;
    private final long createdTime;
    private final long updatedTime;

    /**
     * Creates an operation snapshot.
     *
     * @param id outbound-operation identifier.
     * @param type operation kind.
     * @param idempotencyKey idempotency key.
     * @param requestFingerprint request fingerprint.
     * @param requestPayloadWithoutSecrets payload without secrets.
     * @param orderNo related order, if any.
     * @param status current operation state.
     * @param attemptCount number of attempts, must be non-negative.
     * @param nextAttemptTime earliest retry time.
     * @param leaseOwner current worker, if leased.
     * @param leaseUntil lease expiry, if leased.
     * @param lastErrorCode last failure code, if any.
     * @param createdTime creation timestamp.
     * @param updatedTime last update timestamp.
     */
    public OperationRecord(
            long id,
            OperationType type,
            String idempotencyKey,
            String requestFingerprint,
            String requestPayloadWithoutSecrets,
            String orderNo,
            OperationStatus status,
            int attemptCount,
            long nextAttemptTime,
            String leaseOwner,
            Long leaseUntil,
            String lastErrorCode,
            long createdTime,
            long updatedTime
    ) {
        // Mirrors attempt_count's default of 0; only negatives are rejected, and the check runs
        // before any field is set.
        if (attemptCount < 0) {
            throw new IllegalArgumentException("attemptCount must be non-negative");
        }
        this.id = id;
        this.type = Objects.requireNonNull(type, "type");
        this.idempotencyKey = Objects.requireNonNull(idempotencyKey, "idempotencyKey");
        this.requestFingerprint = Objects.requireNonNull(requestFingerprint, "requestFingerprint");
        this.requestPayloadWithoutSecrets =
                Objects.requireNonNull(requestPayloadWithoutSecrets, "requestPayloadWithoutSecrets");
        // orderNo, leaseOwner, leaseUntil and lastErrorCode stay nullable, matching their NULL
        // columns; the other object fields throw NullPointerException when null.
        this.orderNo = orderNo;
        this.status = Objects.requireNonNull(status, "status");
        this.attemptCount = attemptCount;
        this.nextAttemptTime = nextAttemptTime;
        this.leaseOwner = leaseOwner;
        this.leaseUntil = leaseUntil;
        this.lastErrorCode = lastErrorCode;
        this.createdTime = createdTime;
        this.updatedTime = updatedTime;
    }

    /**
     * Creates a pending operation row.
     *
     * @param type operation kind.
     * @param idempotencyKey idempotency key.
     * @param requestFingerprint request fingerprint.
     * @param payload payload without secrets.
     * @param orderNo related order, if any.
     * @param time creation, update and initial due time.
     * @return pending operation record.
     */
    public static OperationRecord create(
            OperationType type,
            String idempotencyKey,
            String requestFingerprint,
            String payload,
            String orderNo,
            long time
    ) {
        // A new row starts PENDING with zero attempts, no lease and no error code, and it is due
        // at once. For example, with time = 1000 the next attempt time, created time and updated
        // time are all 1000. The id is 0, while the table's id column is AUTO_INCREMENT.
        return new OperationRecord(
                0,
                type,
                idempotencyKey,
                requestFingerprint,
                payload,
                orderNo,
                OperationStatus.PENDING,
                0,
                time,
                null,
                null,
                null,
                time,
                time
        );
    }

    public long getId() {
        return id;
    }

    public OperationType getType() {
        return type;
    }

    public String getIdempotencyKey() {
        return idempotencyKey;
    }

    public String getRequestFingerprint() {
        return requestFingerprint;
    }

    public String getRequestPayloadWithoutSecrets() {
        return requestPayloadWithoutSecrets;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public int getAttemptCount() {
        return attemptCount;
    }

    public long getNextAttemptTime() {
        return nextAttemptTime;
    }

    public String getLeaseOwner() {
        return leaseOwner;
    }

    public Long getLeaseUntil() {
        return leaseUntil;
    }

    public String getLastErrorCode() {
        return lastErrorCode;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }
}
