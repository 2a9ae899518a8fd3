package cn.evberen.minecraft.delivery;

/**
 * Immutable result of delivering one reward: its ID, a state and a message, all set only in the
 * constructor.
 */
public final class DeliveryResult {
    public enum ResultState { FINISHED, FAILED, UNKNOWN, NOT_READY }

    private final String rewardId;
    private final ResultState status;
    private final String message;

    public DeliveryResult(String rewardId, ResultState status, String message) {
        this.rewardId = rewardId;
        this.status = status;
        this.message = message;
    }

    public String getOrderId() { return rewardId; }
    public ResultState getState() { return status; }
    public String getSummary() { return message; }
}
