/*
 * Records one step in an order's lifecycle as an immutable value: a status, a UUID, a free-text
 * payload, a description, a note and a time. Listeners receive these through
 * OrderListener.onOrderEvent.
 */
package cn.fennovo.api;

import java.time.Instant;
import java.util.UUID;

public final class OrderEvent {
    private final OrderStatus status;
    private final UUID id;
    private final String payload;
    private final String description;
    private final String note;
    /**
     * Instant supplied by the caller, not read from the clock here.
     */
    private final Instant timestamp;

    public OrderEvent(OrderStatus status,
                      UUID id,
                      String payload,
                      String description,
                      String note,
                      Instant timestamp) {
        this.status = status;
        this.id = id;
        this.payload = payload;
        this.description = description;
        this.note = note;
        this.timestamp = timestamp;
    }

    public OrderStatus getStatus() {
        return status;
    }

    public UUID getId() {
        return id;
    }

    public String getPayload() {
        return payload;
    }

    public String getDescription() {
        return description;
    }

    public String getNote() {
        return note;
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    /**
     * Kinds of event an OrderEvent can report; the constructor accepts any of them, or null, and
     * enforces no order between them.
     */
    public enum OrderStatus {
        CREATED,
        QR_READY,
        STATUS_CHANGED,
        PAYMENT_SUCCESS,
        EXPIRED,
        CANCELLED,
        CLOSED
    }
}
