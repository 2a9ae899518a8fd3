/*
 * Four states a durable outbound operation can hold.
 */
package cn.evberen.minecraft.storage;

/** Durable outbound-operation state. */
public enum OperationStatus {
    PENDING,
    IN_FLIGHT,
    SUCCEEDED,
    PERMANENT_FAILED
}
