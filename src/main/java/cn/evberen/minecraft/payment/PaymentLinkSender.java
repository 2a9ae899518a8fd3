/*
 * Sends a player a chat message carrying an https payment link, with prompt, button and hover
 * texts taken from the recharge config or built-in defaults. The URL is checked first, then a
 * clickable message is sent through a reflectively loaded messenger, with plain-text lines as the
 * fallback.
 */
package cn.evberen.minecraft.payment;

import cn.evberen.minecraft.gift.RechargeConfig;

import java.net.URI;

import org.bukkit.entity.Player;

public final class PaymentLinkSender {
    private PaymentLinkSender() {
    }

    public static boolean sendPaymentLink(Player player, RechargeConfig config, String paymentUrl, String payment, String orderNo) {
        // The prompt gets placeholder/value pairs for %payment% and %order%, and the button and
        // hover texts get none.
        return sendLinkMessage(player,
                config.getMessage("payment-link.prompt", "%prefix%%payment%&f 还可以使用付款链接：",
                        new String[]{"%payment%", payment, "%order%", orderNo}),
                config.getMessage("payment-link.button", "&b&n[点击打开付款页面]", new String[0]),
                config.getMessage("payment-link.hover", "&e点击后在浏览器中打开安全付款页面", new String[0]),
                paymentUrl);
    }

    public static boolean sendLinkMessage(Player player, String prompt, String button, String hover, String paymentUrl) {
        // Returns false without sending anything. Otherwise it returns true, even when the
        // plain-text fallback is used.
        if (!isSafeUrl(paymentUrl) || player == null || !player.isOnline()) {
            return false;
        }
        try {
            // Clickable chat components are only available on Spigot, so the messenger is loaded reflectively
            Class<?> messenger = Class.forName("cn.evberen.minecraft.payment.SpigotChatMessenger");
            messenger.getMethod("send", Player.class, String.class, String.class, String.class, String.class)
                    .invoke(null, player, prompt, button, hover, paymentUrl);
        } catch (Throwable ignored) {
            player.sendMessage(prompt);
            player.sendMessage(button + " " + paymentUrl);
        }
        return true;
    }

    static boolean isSafeUrl(String value) {
        if (value == null || value.length() > 2048) {
            return false;
        }
        try {
            URI uri = new URI(value);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                    && !uri.getHost().isEmpty() && uri.getRawUserInfo() == null;
        } catch (Exception ignored) {
            return false;
        }
    }
}
