/*
 * Lists and claims cumulative-recharge rewards for a player. Store reads and writes run on async
 * scheduler tasks, while commands and chat messages run on the main server thread. A claim passes
 * through claimReward (checks the total and the existing record, then reserves), executeClaim
 * (runs the commands in order) and finishClaim (records claimed, cancelled or unknown). The shared
 * inFlightClaims set stops a second claim of the same reward from starting in this process while
 * the first is still running. The early returns and the finishClaim task release that set's key.
 */
package cn.evberen.minecraft.delivery;

import cn.evberen.minecraft.gift.CommandEntry;
import cn.evberen.minecraft.gift.CommandRunner;
import cn.evberen.minecraft.gift.CumulativeReward;
import cn.evberen.minecraft.gift.RechargeConfig;
import cn.evberen.minecraft.codec.Money;
import cn.evberen.minecraft.storage.OrderStore;
import cn.evberen.minecraft.storage.RewardClaimStatus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class CumulativeRewardService {
    private final Plugin plugin;
    private final RechargeConfig config;
    private final OrderStore rewardStore;
    /**
     * Holds keys of the form "playerUuid:rewardid", with the reward ID lowercased so that "VIP"
     * and "vip" share a key. It is a concurrent set because the main thread and async tasks both
     * add and remove keys.
     */
    private final Set<String> inFlightClaims = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public CumulativeRewardService(Plugin plugin, RechargeConfig config, OrderStore rewardStore) {
        this.plugin = plugin;
        this.config = config;
        this.rewardStore = rewardStore;
    }

    /**
     * Runs asynchronously because it makes one store query for the total and one for each reward.
     * The finished lines go back to the main thread in a single sendMessages call.
     */
    public void listRewards(final Player player) {
        final UUID playerId = player.getUniqueId();
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, new Runnable() {
            @Override
            public void run() {
                try {
                    BigDecimal total = rewardStore.sumRechargeTotal(playerId.toString());
                    List<String> lines = new ArrayList<String>();
                    if (config.getCumulativeRewards().isEmpty()) {
                        lines.add(config.getMessage("cumulative.empty",
                                "%prefix%&7当前没有可领取的累计充值礼包。", new String[0]));
                    } else {
                        lines.add(config.getMessage("cumulative.header",
                                "%prefix%&6累计充值礼包 &7（当前累计：&a¥%total%&7）",
                                new String[]{"%total%", Money.formatAmount(total)}));
                        for (CumulativeReward reward : config.getCumulativeRewards().values()) {
                            Optional<RewardClaimStatus> status =
                                    rewardStore.findClaimByKey(playerId.toString(), reward.getId());
                            // An existing claim record decides the state before the total does.
                            // Any status other than CLAIMED or UNKNOWN shows as processing. Only
                            // rewards with no record compare the total: with a total of 100, a
                            // reward that needs 50 shows available and one that needs 200 shows
                            // locked.
                            String state;
                            if (status.isPresent() && status.get() == RewardClaimStatus.CLAIMED) {
                                state = config.getMessage("cumulative.state-claimed", "&a已领取", new String[0]);
                            } else if (status.isPresent() && status.get() == RewardClaimStatus.UNKNOWN) {
                                state = config.getMessage("cumulative.state-review", "&c待管理员核对", new String[0]);
                            } else if (status.isPresent()) {
                                state = config.getMessage("cumulative.state-processing", "&e领取处理中", new String[0]);
                            } else if (total.compareTo(reward.getRequiredTotal()) >= 0) {
                                state = config.getMessage("cumulative.state-available", "&e可领取", new String[0]);
                            } else {
                                state = config.getMessage("cumulative.state-locked", "&7未达成", new String[0]);
                            }
                            lines.add(config.getMessage("cumulative.item",
                                    "&e%id%&f - %name% &7| 需要累计 ¥%required% | %state%",
                                    new String[]{"%id%", reward.getId(), "%name%", reward.getName(),
                                    "%required%", Money.formatAmount(reward.getRequiredTotal()), "%state%", state}));
                        }
                        lines.add(config.getMessage("cumulative.footer",
                                "&7领取：/mcxpay claim <礼包ID>", new String[0]));
                    }
                    sendMessages(player, lines);
                } catch (RuntimeException e) {
                    plugin.getLogger().warning("Cannot list cumulative rewards: " + e.getMessage());
                    sendMessage(player, config.getMessage("cumulative.query-failed",
                            "%prefix%&c累计充值礼包查询失败，请稍后重试。", new String[0]));
                }
            }
        });
    }

    public void claimReward(final Player player, final CumulativeReward reward) {
        final UUID playerId = player.getUniqueId();
        final String playerName = player.getName();
        final String key = playerId.toString() + ":" + reward.getId().toLowerCase(Locale.ROOT);
        // add returns false when the key is already present. The player is then told the claim is
        // in progress, and no task is scheduled.
        if (!inFlightClaims.add(key)) {
            sendMessage(player, config.getMessage("cumulative.processing",
                    "%prefix%&e该礼包正在领取，请稍候。", new String[0]));
            return;
        }
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, new Runnable() {
            @Override
            public void run() {
                try {
                    // The total is read again at claim time. It is final because the main-thread
                    // task uses it for the %total% placeholder.
                    final BigDecimal total = rewardStore.sumRechargeTotal(playerId.toString());
                    if (total.compareTo(reward.getRequiredTotal()) < 0) {
                        inFlightClaims.remove(key);
                        sendMessage(player, config.getMessage("cumulative.insufficient",
                                "%prefix%&e累计充值不足：当前 ¥%total%，领取需要 ¥%required%。",
                                new String[]{"%total%", Money.formatAmount(total),
                                "%required%", Money.formatAmount(reward.getRequiredTotal())}));
                        return;
                    }
                    Optional<RewardClaimStatus> status =
                            rewardStore.findClaimByKey(playerId.toString(), reward.getId());
                    // Any record found for this reward stops the claim here, and statusMessage
                    // turns its status into the reply.
                    if (status.isPresent()) {
                        inFlightClaims.remove(key);
                        sendMessage(player, statusMessage(status.get()));
                        return;
                    }
                    // The commands are stored in CommandParser's encoded form with their
                    // placeholders still raw, so the store keeps each command's target along with
                    // its text.
                    List<String> encodedCommands = new ArrayList<String>();
                    for (CommandEntry entry : reward.getCommands()) {
                        encodedCommands.add(CommandParser.encode(entry));
                    }
                    // The reservation is the store-side guard. If it returns false, a record
                    // appeared after the lookup above, so the status is read again to tell the
                    // player why.
                    boolean reserved = rewardStore.beginRewardClaim(playerId.toString(), playerName,
                            reward.getId(), reward.getName(), reward.getRequiredTotal(), encodedCommands);
                    if (!reserved) {
                        inFlightClaims.remove(key);
                        Optional<RewardClaimStatus> concurrentStatus =
                                rewardStore.findClaimByKey(playerId.toString(), reward.getId());
                        sendMessage(player, concurrentStatus.isPresent()
                                ? statusMessage(concurrentStatus.get())
                                : config.getMessage("cumulative.processing",
                                "%prefix%&e该礼包正在领取，请稍候。", new String[0]));
                        return;
                    }
                    // Commands must be dispatched on the main thread. The in-flight key stays held
                    // until finishClaim's task ends.
                    plugin.getServer().getScheduler().runTask(plugin, new Runnable() {
                        @Override
                        public void run() {
                            executeClaim(player, reward, total, key);
                        }
                    });
                } catch (RuntimeException e) {
                    inFlightClaims.remove(key);
                    plugin.getLogger().warning("Cannot begin cumulative reward claim: " + e.getMessage());
                    sendMessage(player, config.getMessage("cumulative.query-failed",
                            "%prefix%&c累计充值礼包领取失败，请稍后重试。", new String[0]));
                }
            }
        });
    }

    /**
     * Runs on the main thread. If the player has gone offline, the claim finishes with zero
     * completed and is cancelled for retry. Commands run in order and stop at the first one that
     * returns false or throws; completed counts only those that succeeded. For example, with three
     * commands where the second returns false, completed is 1 and the claim is marked unknown.
     */
    private void executeClaim(Player player, CumulativeReward reward,
                              BigDecimal total, String key) {
        if (!player.isOnline()) {
            finishClaim(player, reward, key, 0, false, "player offline before execution");
            return;
        }
        sendMessage(player, config.getMessage("cumulative.claiming",
                "%prefix%&e正在领取累计充值礼包 %reward%&e……",
                new String[]{"%reward%", reward.getName()}));
        int completed = 0;
        String failure = null;
        for (CommandEntry entry : reward.getCommands()) {
            try {
                // Placeholders are filled per command from the player's current name and UUID.
                String command = replacePlaceholders(entry.getCommand(), player, reward, total);
                if (!dispatchCommand(player, entry.getTarget(), command)) {
                    failure = "command returned false: " + entry.getTarget().name();
                    break;
                }
                completed++;
            } catch (RuntimeException e) {
                failure = e.getClass().getSimpleName() + ": " + e.getMessage();
                break;
            }
        }
        finishClaim(player, reward, key, completed, failure == null, failure);
    }

    /**
     * CONSOLE runs as the console sender and PLAYER runs as the player. Any other target runs as
     * the player with operator status granted for that one dispatch.
     */
    private boolean dispatchCommand(Player player, CommandRunner target,
                                     String command) {
        if (target == CommandRunner.CONSOLE) {
            return plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), command);
        }
        if (target == CommandRunner.PLAYER) {
            return plugin.getServer().dispatchCommand(player, command);
        }
        boolean wasOperator = player.isOp();
        try {
            if (!wasOperator) {
                player.setOp(true);
            }
            return plugin.getServer().dispatchCommand(player, command);
        } finally {
            if (!wasOperator) {
                player.setOp(false);
            }
        }
    }

    /**
     * Three outcomes. On full success, the claim is marked claimed. If nothing ran, the claim is
     * cancelled for retry. On a partial run, the claim is marked unknown so commands already given
     * are not replayed, and the case is logged for an admin.
     */
    private void finishClaim(final Player player, final CumulativeReward reward, final String key,
                             final int completed, final boolean success, final String failure) {
        // The store update runs off the main thread, like the reads in claimReward.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, new Runnable() {
            @Override
            public void run() {
                try {
                    if (success) {
                        boolean confirmed = rewardStore.markRewardClaimed(
                                player.getUniqueId().toString(), reward.getId());
                        if (confirmed) {
                            sendMessage(player, config.getMessage("cumulative.claimed",
                                    "%prefix%&a累计充值礼包 %reward%&a 领取成功！",
                                    new String[]{"%reward%", reward.getName()}));
                        } else {
                            // The claim was no longer executing. Sends this case to the catch
                            // below, which marks it unknown and tells the player to contact an admin.
                            throw new IllegalStateException("claim status changed before completion");
                        }
                    } else if (completed == 0) {
                        rewardStore.cancelRewardClaim(player.getUniqueId().toString(), reward.getId());
                        sendMessage(player, config.getMessage("cumulative.failed-retry",
                                "%prefix%&c礼包领取失败，请稍后重试。", new String[0]));
                    } else {
                        rewardStore.markRewardClaimUnknown(player.getUniqueId().toString(), reward.getId());
                        plugin.getLogger().severe("Cumulative reward partially executed for "
                                + player.getName() + ", reward=" + reward.getId()
                                + ", completed=" + completed + ", error=" + failure);
                        sendMessage(player, config.getMessage("cumulative.partial-failed",
                                "%prefix%&c礼包发放未完成，请联系管理员处理。", new String[0]));
                    }
                } catch (RuntimeException e) {
                    plugin.getLogger().severe("Cannot finalize cumulative reward claim: "
                            + e.getMessage());
                    // Still tries to mark the claim unknown, so a later claim cannot re-run
                    // commands. A second failure is ignored.
                    try {
                        // Runs only after the first attempt has failed.
                        rewardStore.markRewardClaimUnknown(player.getUniqueId().toString(), reward.getId());
                    } catch (RuntimeException ignored) {
                        // best effort; the original failure has already been logged
                    }
                    sendMessage(player, config.getMessage("cumulative.partial-failed",
                            "%prefix%&c礼包领取结果保存异常，请联系管理员核对。", new String[0]));
                } finally {
                    // The key is released only after the outcome has been written, so a new claim
                    // cannot begin while the record still says executing.
                    inFlightClaims.remove(key);
                }
            }
        });
    }

    /**
     * Statuses other than CLAIMED and UNKNOWN, including any processing status, get the
     * in-progress reply.
     */
    private String statusMessage(RewardClaimStatus status) {
        if (status == RewardClaimStatus.CLAIMED) {
            return config.getMessage("cumulative.already-claimed",
                    "%prefix%&7该累计充值礼包已经领取过了。", new String[0]);
        }
        if (status == RewardClaimStatus.UNKNOWN) {
            return config.getMessage("cumulative.unknown",
                    "%prefix%&c礼包领取状态异常，请联系管理员处理。", new String[0]);
        }
        return config.getMessage("cumulative.processing",
                "%prefix%&e该礼包正在领取，请稍候。", new String[0]);
    }

    /**
     * Plain text replacement in a fixed order. For example, "give %player% diamond" for a player
     * named Steve becomes "give Steve diamond". %reward% is replaced with the reward ID, not its
     * display name.
     */
    private static String replacePlaceholders(String command, Player player,
                                              CumulativeReward reward, BigDecimal total) {
        return command
                .replace("%player%", player.getName())
                .replace("%uuid%", player.getUniqueId().toString())
                .replace("%total%", Money.formatAmount(total))
                .replace("%reward%", reward.getId());
    }

    /**
     * Can be called from any thread, because it schedules the send on the main thread. It skips
     * offline players and null or empty messages, so a message configured as empty is never sent.
     */
    private void sendMessage(final Player player, final String message) {
        plugin.getServer().getScheduler().runTask(plugin, new Runnable() {
            @Override
            public void run() {
                if (player.isOnline() && message != null && !message.isEmpty()) {
                    player.sendMessage(message);
                }
            }
        });
    }

    /**
     * Sends the whole list in one main-thread task, so the lines arrive together and in order. The
     * online check is made once, before the loop.
     */
    private void sendMessages(final Player player, final List<String> messages) {
        plugin.getServer().getScheduler().runTask(plugin, new Runnable() {
            @Override
            public void run() {
                if (!player.isOnline()) {
                    return;
                }
                for (String message : messages) {
                    if (message != null && !message.isEmpty()) {
                        player.sendMessage(message);
                    }
                }
            }
        });
    }
}
