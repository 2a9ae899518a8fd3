/*
 * Immutable gift offer: its id, display text, price, how often one player may buy it, where it
 * sits in the menu and the commands it runs. The constructor validates nothing, so the -1 values
 * described on the getters, and any other number, pass through unchanged. Both lists are stored
 * and returned by reference.
 */
package cn.evberen.minecraft.gift;

import java.math.BigDecimal;
import java.util.List;

public final class Gift {
    private final String id;
    private final String displayName;
    private final List<String> description;
    private final BigDecimal price;
    private final int purchaseLimit;
    private final int slot;
    private final List<CommandEntry> commands;

    public Gift(String id, String displayName, List<String> description, BigDecimal price, int purchaseLimit,
            int slot, List<CommandEntry> commands) {
        this.id= id;
        this.displayName= displayName;
        this.description= description;
        this.price= price;
        this.purchaseLimit= purchaseLimit;
        this.slot= slot;
        this.commands= commands;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<String> getDescription() {
        return description;
    }

    public BigDecimal getPrice() {
        return price;
    }

    // Purchases allowed per player; -1 means unlimited.
    public int getPurchaseLimit() {
        return purchaseLimit;
    }

    // Menu slot 0..44, or -1 for automatic placement.
    public int getSlot() {
        return slot;
    }

    public List<CommandEntry> getCommands() {
        return commands;
    }
}
