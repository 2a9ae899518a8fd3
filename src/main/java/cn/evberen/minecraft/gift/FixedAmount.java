/*
 * Immutable preset payment amount paired with its menu presentation: display name, icon, sort
 * order, slot and lore. Every value is stored exactly as passed, with no range or null check, and
 * the lore list is returned as the same object the constructor received.
 */
package cn.evberen.minecraft.gift;

import java.math.BigDecimal;
import java.util.List;

public final class FixedAmount {
    private final BigDecimal amount;
    private final String displayName;
    private final String icon;
    private final int order;
    private final int slot;
    private final List<String> lore;

    public FixedAmount(BigDecimal amount, String displayName, String icon, int order, int slot, List<String> lore) {
        this.amount= amount;
        this.displayName= displayName;
        this.icon= icon;
        this.order= order;
        this.slot= slot;
        this.lore= lore;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIcon() {
        return icon;
    }

    public int getOrder() {
        return order;
    }

    public int getSlot() {
        return slot;
    }

    public List<String> getLore() {
        return lore;
    }
}
