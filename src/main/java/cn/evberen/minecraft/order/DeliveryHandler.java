package cn.evberen.minecraft.order;

/** Hands off reward delivery for orders whose payment succeeded. */
public interface DeliveryHandler {
    void deliver(Order order, DeliveryCallback callback);

    interface DeliveryCallback {
        /**
         * OrderPoller blocks further hand-offs for an order until this is called.
         */
        void onDelivered();
    }

}
