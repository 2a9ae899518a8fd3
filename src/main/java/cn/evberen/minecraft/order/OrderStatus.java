/*
 * Lists the order states the API reports, with FINISHED and FAILED as the states after which
 * polling stops.
 */
package cn.evberen.minecraft.order;

/** Remote order lifecycle states. */
public enum OrderStatus {
    WAIT_PAY,
    PAY_SUCCESS,
    DELIVERING,
    FINISHED,
    FAILED;

    public boolean isTerminal() {
        return this == FINISHED || this == FAILED;
    }
}
