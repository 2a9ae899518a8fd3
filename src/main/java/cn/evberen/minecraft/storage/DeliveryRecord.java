/*
 * Holds one command of an order's delivery journal as an immutable value. The full constructor
 * rebuilds any stored state, while create starts a new entry in PENDING with id 0 and no result,
 * start or finish time. The constructor rejects a negative command index and a null order number,
 * command, hash or status, but lets result and both timestamps be null.
 */
package cn.evberen.minecraft.storage;

import java.util.Objects;

/**
 * Immutable delivery execution journal record.
 */
public final class DeliveryRecord {
    private final long id;
    private final String orderNo;
    private final int commandIndex;
    private final String command;
    private final String commandHash;
    private final DeliveryStatus status;
    private final String result;
    private final long time;
    /**
     * Null until set; create leaves both this and finishedTime null, so callers must check before
     * unboxing.
     */
    private final Long startedTime;
    private final Long finishedTime;

    public DeliveryRecord(
            long id,
            String orderNo,
            int commandIndex,
            String command,
            String commandHash,
            DeliveryStatus status,
            String result,
            long time,
            Long startedTime,
            Long finishedTime
    ) {
        // Checked before any field is set, so an index such as -1 throws IllegalArgumentException
        // and no record is built.
        if (commandIndex < 0) {
            throw new IllegalArgumentException("commandIndex must be non-negative");
        }
        this.id = id;
        this.orderNo = Objects.requireNonNull(orderNo, "orderNo");
        this.commandIndex = commandIndex;
        this.command = Objects.requireNonNull(command, "command");
        this.commandHash = Objects.requireNonNull(commandHash, "commandHash");
        this.status = Objects.requireNonNull(status, "status");
        // Not null-checked: create passes null for a pending entry.
        this.result = result;
        this.time = time;
        this.startedTime = startedTime;
        this.finishedTime = finishedTime;
    }

    public static DeliveryRecord create(
            String orderNo,
            int commandIndex,
            String command,
            String commandHash,
            long time
    ) {
        return new DeliveryRecord(
                0,
                orderNo,
                commandIndex,
                command,
                commandHash,
                DeliveryStatus.PENDING,
                null,
                time,
                null,
                null
        );
    }

    public long getId() {
        return id;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public int getCommandIndex() {
        return commandIndex;
    }

    public String getCommand() {
        return command;
    }

    public String getCommandHash() {
        return commandHash;
    }

    public DeliveryStatus getStatus() {
        return status;
    }

    public String getResult() {
        return result;
    }

    public long getTime() {
        return time;
    }

    public Long getStartedTime() {
        return startedTime;
    }

    public Long getFinishedTime() {
        return finishedTime;
    }
}
