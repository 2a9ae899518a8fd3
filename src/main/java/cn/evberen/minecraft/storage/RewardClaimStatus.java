package cn.evberen.minecraft.storage;

/** Durable execution state for one cumulative-reward command set. */
public enum RewardClaimStatus {
    /**
     * Names are read back with valueOf and must match the status CHECK list in
     * mcxpay_cumulative_reward_claims.
     */
    EXECUTING,
    CLAIMED,
    UNKNOWN
}
