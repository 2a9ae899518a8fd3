package cn.evberen.minecraft.codec;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Money amounts as plain decimal strings with at most two decimals.
 */
public final class Money {
    private Money() {
    }

    /**
     * Parses a positive amount of up to 16 integer digits and at most two decimals, for example
     * "10" or "10.50", and returns it with two decimals.
     *
     * @throws IllegalArgumentException for anything else, including zero
     */
    public static BigDecimal parseAmount(String text) {
        String value = text == null ? "" : text.trim();
        if (!value.matches("\\d{1,16}(\\.\\d{1,2})?") || new BigDecimal(value).signum() <= 0) {
            throw new IllegalArgumentException("金额必须为正数，最多两位小数");
        }
        return new BigDecimal(value).setScale(2, RoundingMode.UNNECESSARY);
    }

    /** Two decimals without grouping, for example "10.00". */
    public static String formatAmount(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** Without trailing zeros, for example "10" or "10.5". */
    public static String formatAmountCompact(BigDecimal amount) {
        return amount.stripTrailingZeros().toPlainString();
    }
}
