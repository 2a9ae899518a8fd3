package cn.evberen.minecraft.storage;

/** How an admin changes a player's recharge total. */
public enum RechargeOperation {
    /**
     * Names are written to mcxpay_recharge_adjustments.operation and must match its CHECK list.
     * ADD adds the amount, TAKE subtracts it and SET makes it the new total.
     */
    ADD,
    TAKE,
    SET
}
