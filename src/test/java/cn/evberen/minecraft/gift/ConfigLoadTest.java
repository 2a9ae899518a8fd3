/*
 * Loads the bundled config.yml from the test classpath, fills in the two instance settings an
 * admin must set, and checks what RechargeConfig reads from it and which values it refuses.
 * shipped reads the resource text, filled rewrites the server-id and token lines, and yaml parses
 * any text into a YamlConfiguration. Each test starts from these helpers and edits the parsed tree
 * or the raw text before loading. ConfigMergerTest reuses the three helpers.
 */
package cn.evberen.minecraft.gift;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ConfigLoadTest {
    /**
     * Reads the resource anew on each call and decodes it as UTF-8, so the Chinese messages in the
     * file and its comments come through intact.
     */
    static String shipped() throws Exception {
        try (InputStream in = ConfigLoadTest.class.getResourceAsStream("/config.yml")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The shipped config.yml with server-id and token filled in, as an admin does on first start. */
    static String filled() throws Exception {
        // (?m) lets ^ and $ match at every line, so only the first line that starts at column zero
        // with "server-id: " or "token: " is replaced. The 32-character token is long enough to
        // pass the length check that the too-short-token case below trips.
        return shipped().replaceFirst("(?m)^server-id: .*$", "server-id: \"test-server-01\"")
                .replaceFirst("(?m)^token: .*$", "token: \"0123456789abcdef0123456789abcdef\"");
    }

    static YamlConfiguration yaml(String text) {
        return YamlConfiguration.loadConfiguration(new StringReader(text));
    }

    @Test
    void loadsTheShippedConfigOnceServerIdAndTokenAreFilledIn() throws Exception {
        // Bukkit reads the dotted key order.created as the nested path order then created. The
        // prefix uses & colour codes, which the check on getMessage expects as section signs.
        YamlConfiguration messages = yaml("prefix: \"&6[Pay]&r \"\norder.created: \"%prefix%ok %order%\"\n");
        RechargeConfig config = RechargeConfig.loadWithMessages(yaml(filled()), messages);

        assertEquals("test-server-01", config.getServerId());
        assertEquals("https://pay.payment-gateway.example", config.getBaseUrl());
        assertEquals("sqlite", config.getStorageType());
        // The gift sits under gifts.starter, so finding it with "STARTER" shows that the gift
        // lookup ignores case.
        Gift gift = config.findGift("STARTER");
        assertEquals(new BigDecimal("6.00"), gift.getPrice());
        assertEquals(1, gift.getPurchaseLimit());
        // The shipped starter gift lists one command per runner, in this order.
        assertEquals(List.of(CommandRunner.CONSOLE, CommandRunner.PLAYER, CommandRunner.OP),
                gift.getCommands().stream().map(CommandEntry::getTarget).toList());
        CumulativeReward reward = config.findCumulativeReward("total-100");
        assertEquals(new BigDecimal("100.00"), reward.getRequiredTotal());
        assertEquals("AUTO", reward.getIcon());
        assertEquals(6, config.getFixedAmounts().size());
        assertEquals("EMERALD", config.getFixedAmounts().get(0).getIcon());
        assertEquals("\u00a76[Pay]\u00a7r ok 42", config.getMessage("order.created", "x", "%order%", "42"));

        // A base URL with an IP host and an explicit port must load unchanged.
        String local = filled().replace("https://pay.payment-gateway.example", "https://127.0.0.1:8443");
        assertEquals("https://127.0.0.1:8443", RechargeConfig.load(yaml(local)).getBaseUrl());
    }

    @Test
    void rejectsEachInvalidSetting() throws Exception {
        // The shipped file, with its placeholders still in place, must fail with the first-start
        // message before any other setting is judged.
        IllegalArgumentException firstStart = assertThrows(IllegalArgumentException.class,
                () -> RechargeConfig.load(yaml(shipped())));
        assertTrue(firstStart.getMessage().startsWith("尚未配置实例"), firstStart.getMessage());

        // Each row holds a config path, the bad value to set there, and a fragment that the
        // exception message must contain. The last row sets mysql with no URL, so the failure
        // comes from the missing storage.mysql.url.
        Object[][] cases = {
                {"server-id", "bad id!", "server-id 只能包含"},
                {"token", "too-short-token", "尚未配置实例令牌"},
                {"check-interval", 0, "check-interval 必须为正数"},
                {"order-valid-seconds", 30, "order-valid-seconds 必须在"},
                {"max-pending-orders-per-player", 101, "max-pending-orders-per-player 必须在"},
                {"amount.minimum", "1.005", "amount.minimum 必须为正数"},
                {"amount.minimum", "20000.00", "amount.minimum 不能大于"},
                {"reward.commands", List.of(" "), "reward.commands 至少需要"},
                {"gifts.starter.price", "20000.00", "gifts.starter.price 超出"},
                {"gifts.starter.commands", List.of("give %player% diamond 1"), "gifts.starter.commands 至少需要"},
                {"gifts.starter.player-purchase-limit", 0, "必须为 -1 或正整数"},
                {"gifts.starter.slot", 45, "gifts.starter.slot 必须在 0 到 44"},
                {"cumulative-rewards.total-100.required-total", "-1", "required-total 必须为正数"},
                {"menu.fixed-amounts", List.of("0.50"), "menu.fixed-amounts 中的金额超出"},
                {"menu.titles.main", "&1&l", "menu.titles.main 必须至少包含一个可见字符"},
                {"store.currency-name", "x".repeat(33), "store.currency-name 长度或格式不正确"},
                {"storage.type", "postgres", "storage.type 仅支持"},
                {"storage.type", "mysql", "storage.mysql.url 为必填项"},
        };
        for (Object[] c : cases) {
            // Each case starts from a freshly filled config, so only one setting is wrong at a
            // time and an earlier bad value cannot throw first and hide the expected message.
            YamlConfiguration configuration = yaml(filled());
            configuration.set((String) c[0], c[1]);
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                    () -> RechargeConfig.load(configuration), c[0] + " = " + c[1]);
            assertTrue(e.getMessage().contains((String) c[2]), c[0] + ": " + e.getMessage());
        }

        // An executor the config does not know runs as the console, never with operator rights.
        YamlConfiguration unknownExecutor = yaml(filled());
        // A command may also be written as a map with command and executor keys instead of a plain
        // string.
        unknownExecutor.set("gifts.starter.commands", List.of(Map.of("command", "op %player%", "executor", "root")));
        assertEquals(CommandRunner.CONSOLE, RechargeConfig.load(unknownExecutor)
                .findGift("starter").getCommands().get(0).getTarget());
    }
}
