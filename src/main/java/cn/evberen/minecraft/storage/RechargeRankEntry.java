package cn.evberen.minecraft.storage;

import java.math.BigDecimal;

/** One row of the recharge ranking: a player and the player's recharge total. */
public final class RechargeRankEntry {
    private final String playerUuid;
    private final String playerName;
    private final BigDecimal total;

    public RechargeRankEntry(String playerUuid, String playerName, BigDecimal total) {
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.total = total;
    }

    public String getPlayerName() {
        return playerName;
    }

    public BigDecimal getTotal() {
        return total;
    }
}
