/*
 * Immutable holder for one order's prepared reward steps and two digest strings from its creator;
 * the package-private constructor limits creation to this package, such as the planner.
 */
package cn.evberen.minecraft.delivery;

import cn.evberen.minecraft.storage.DeliveryRecord;

import java.util.Collections;
import java.util.List;

public final class DeliveryPlan {
    private final String orderNo;
    private final String commandsDigest;
    private final String planHash;
    private final List<DeliveryRecord> commands;

    DeliveryPlan(String orderNo, String commandsDigest, String planHash,
                 List<DeliveryRecord> commands) {
        this.orderNo = orderNo;
        this.commandsDigest = commandsDigest;
        this.planHash = planHash;
        // Wraps rather than copies the list, so later changes to the passed list still show
        // through.
        this.commands = Collections.unmodifiableList(commands);
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getCommandsDigest() {
        return commandsDigest;
    }

    public String getPlanHash() {
        return planHash;
    }

    public List<DeliveryRecord> getCommands() {
        return commands;
    }
}
