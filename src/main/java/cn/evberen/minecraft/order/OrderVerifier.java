/*
 * Compares the identity fields of orders returned by the API with what the caller expected,
 * throwing IllegalArgumentException on any mismatch.
 */
package cn.evberen.minecraft.order;

import java.math.BigDecimal;
import java.util.UUID;

/** Checks that API order responses match the expected order identity. */
public final class OrderVerifier {

    private OrderVerifier() {
    }

    /**
     * Checks a newly returned order for server, player UUID, amount and pay type, but not its
     * order number or player name. Amounts compare by value, so 5 and 5.00 pass.
     */
    public static void verifyResponse(Order response, String expectedServerId, UUID expectedPlayerUuid,
            BigDecimal requestedAmount, String expectedPayType) {
        if (!expectedServerId.equals(response.getServerId())
                || !expectedPlayerUuid.equals(response.getPlayerUuid())
                || requestedAmount.compareTo(response.getAmount()) != 0
                || !expectedPayType.equals(response.getPayType())) {
            throw new IllegalArgumentException("XPay response order identity mismatch");
        }
    }

    /**
     * Checks a polled order against the last stored snapshot and adds the order number and player
     * name to the fields compared. OrderPoller stops tracking an order when this throws.
     */
    public static void verifyStatusResponse(Order expected, Order polled) {
        if (!expected.getOrderNo().equals(polled.getOrderNo())
                || !expected.getServerId().equals(polled.getServerId())
                || !expected.getPlayerUuid().equals(polled.getPlayerUuid())
                || !expected.getPlayerName().equals(polled.getPlayerName())
                || expected.getAmount().compareTo(polled.getAmount()) != 0
                || !expected.getPayType().equals(polled.getPayType())) {
            throw new IllegalArgumentException("XPay status response identity mismatch");
        }
    }

}
