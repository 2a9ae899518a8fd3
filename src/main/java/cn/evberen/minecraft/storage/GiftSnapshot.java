/*
 * Holds a gift reward snapshot for one order without validating any argument, so the identity
 * fields and the price may be null.
 */
package cn.evberen.minecraft.storage;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

/**
 * 礼包奖励快照。
 *
 * <p>该类只保存商品标识、价格和奖励命令，不参与履约状态机。</p>
 */
public final class GiftSnapshot {
    private final String orderNo, playerUuid, giftId, giftName; private final BigDecimal price;
    private final List<String> commands; private final long createdTime;

    public GiftSnapshot(String orderNo, String playerUuid, String giftId, String giftName, BigDecimal price, List<String> commands, long createdTime) {
        this.orderNo = orderNo; this.playerUuid = playerUuid; this.giftId = giftId; this.giftName = giftName;
        // unmodifiableList wraps the caller's list without copying it: later changes to that list
        // show through getCommands, and a null list throws NullPointerException here.
        this.price = price; this.commands = Collections.unmodifiableList(commands); this.createdTime = createdTime;
    }
    public String getOrderNo() { return orderNo; } public String getPlayerUuid() { return playerUuid; }
    public String getGiftId() { return giftId; } public String getGiftName() { return giftName; }
    public BigDecimal getPrice() { return price; } public List<String> getCommands() { return commands; }
    public long getCreatedTime() { return createdTime; }
}
