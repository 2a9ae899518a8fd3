/*
 * Immutable description of one cumulative-recharge reward: its id and name, the recharge total a
 * player needs, the commands it runs and how its menu entry looks. The constructor checks nothing
 * and stores every argument as passed. Each getter returns that same reference, so lists handed in
 * stay shared with whoever built them.
 */
package cn.evberen.minecraft.gift;

import java.math.BigDecimal;
import java.util.List;

public final class CumulativeReward {
    private final String id;
    private final String name;
    /**
     * Held as BigDecimal so a threshold like 100.00 keeps its exact decimal digits.
     */
    private final BigDecimal requiredTotal;
    private final List<CommandEntry> commands;
    private final String icon;
    private final int menuOrder;
    private final List<String> description;

    public CumulativeReward(String id, String name, BigDecimal requiredTotal, List<CommandEntry> commands,
            String icon, int menuOrder, List<String> description) {
        this.id= id;
        this.name= name;
        this.requiredTotal= requiredTotal;
        this.commands= commands;
        this.icon= icon;
        this.menuOrder= menuOrder;
        this.description= description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public BigDecimal getRequiredTotal() {
        return requiredTotal;
    }

    public List<CommandEntry> getCommands() {
        return commands;
    }

    // menu-material: "AUTO" or a material name.
    public String getIcon() {
        return icon;
    }

    public int getMenuOrder() {
        return menuOrder;
    }

    // menu-lore lines.
    public List<String> getDescription() {
        return description;
    }
}
