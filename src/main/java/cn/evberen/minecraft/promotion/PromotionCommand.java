/*
 * Handles the admin subcommand that reads or changes a player's promotion-channel binding. execute
 * checks the argument count and action, resolves the target with findTarget, then calls the API
 * client. The "status" action is a lookup by UUID, and the other actions send the whole request.
 * Every reply goes through the same callback, which reads the returned binding state. The
 * callback's messages are scheduled back onto the main thread.
 */
package cn.evberen.minecraft.promotion;

import cn.evberen.minecraft.api.ApiCallback;
import cn.evberen.minecraft.api.ApiException;
import cn.evberen.minecraft.api.XPayApiClient;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class PromotionCommand {
    private static final String USAGE = "/mcxpay promotion <status|set|clear|reset> <玩家名或UUID> [渠道ID]";

    private final JavaPlugin plugin;
    private final XPayApiClient apiClient;

    public PromotionCommand(JavaPlugin plugin, XPayApiClient apiClient) {
        this.plugin = plugin;
        this.apiClient = apiClient;
    }

    public void execute(final CommandSender sender, String[] args) {
        // args[1] is the action and args[2] is the player; args[0] is not checked here.
        if (args.length < 3 || !Arrays.asList("status", "set", "clear", "reset").contains(args[1])) {
            sendToSender(sender, "用法：" + USAGE);
            return;
        }
        // "set" needs exactly four arguments, the fourth being the channel ID; every other action
        // needs exactly three. For example, "promotion set Steve 12" has length 4.
        if (args.length != ("set".equals(args[1]) ? 4 : 3)) {
            sendToSender(sender, "用法：" + USAGE);
            return;
        }
        final PromotionBindingRequest target = findTarget(args[2]);
        if (target == null) {
            sendToSender(sender, "找不到已登录过的玩家，请使用准确的玩家 UUID。");
            return;
        }
        target.action = args[1];
        // For clear and reset the channel ID is left null.
        target.channelId = "set".equals(args[1]) ? args[3] : null;
        target.actor = sender.getName();
        if ("status".equals(args[1])) {
            apiClient.getPromotionBinding(target.playerUuid, callbackFor(sender));
        } else {
            apiClient.reportPromotionBinding(target, callbackFor(sender));
        }
    }

    /**
     * A string in UUID form is used directly, with the UUID text also used as the name. Otherwise
     * the name is matched against players who have joined before, ignoring case, and then against
     * an exact online name. Returns null if nothing matches.
     */
    private PromotionBindingRequest findTarget(String value) {
        PromotionBindingRequest target = new PromotionBindingRequest();
        if (value.matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")) {
            target.playerUuid = UUID.fromString(value);
            target.playerName = value;
            return target;
        }
        for (OfflinePlayer offline : plugin.getServer().getOfflinePlayers()) {
            if (value.equalsIgnoreCase(offline.getName())) {
                target.playerUuid = offline.getUniqueId();
                target.playerName = offline.getName();
                return target;
            }
        }
        Player player = plugin.getServer().getPlayerExact(value);
        if (player != null) {
            target.playerUuid = player.getUniqueId();
            target.playerName = player.getName();
            return target;
        }
        return null;
    }

    /**
     * One callback serves every action. A missing state becomes "null" through String.valueOf and,
     * like any state other than BOUND or BLOCKED, is reported as unbound.
     */
    private ApiCallback<Map<String, Object>> callbackFor(final CommandSender sender) {
        return new ApiCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                Object dataValue = response.get("data");
                if (!(dataValue instanceof Map<?, ?>)) {
                    sendToSender(sender, "后台返回格式异常，请检查版本。");
                    return;
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> data = (Map<String, Object>) dataValue;
                String state = String.valueOf(data.get("state"));
                if ("BOUND".equals(state)) {
                    sendToSender(sender, "当前归属：" + data.get("channel_name") + " (" + data.get("channel_id") + ")");
                } else if ("BLOCKED".equals(state)) {
                    sendToSender(sender, "已取消归属，并禁止客户端自动绑定。");
                } else {
                    sendToSender(sender, "尚未绑定，允许客户端自动识别。");
                }
            }

            @Override
            public void onFailure(ApiException e) {
                sendToSender(sender, "操作失败 [" + e.getCode() + "]：" + e.getMessage());
            }
        };
    }

    /**
     * Callbacks may run off the main thread, so the send is scheduled onto it. Once the plugin is
     * disabled, the message is dropped, because Bukkit rejects scheduling tasks for a disabled
     * plugin.
     */
    private void sendToSender(final CommandSender sender, final String message) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getServer().getScheduler().runTask(plugin, new Runnable() {
            @Override
            public void run() {
                sender.sendMessage(ChatColor.AQUA + "[McXPay] " + ChatColor.WHITE + message);
            }
        });
    }
}
