package cn.evberen.minecraft;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stub.backend.Backend;
import stub.host.HostPlayer;

/** Cumulative rewards, ranking and totals, the store link, catalogue sync, web-store checkouts and web orders. */
class StoreAndRewardsTest {
    @TempDir
    static Path dir;
    static PluginHarness h;

    @BeforeAll
    static void start() throws Exception {
        h = PluginHarness.start(dir, Map.of());
    }

    @AfterAll
    static void stop() throws Exception {
        if (h != null) h.close();
    }

    /** What the console received for one line (these replies come on the main thread), colours removed. */
    static String console(String line) throws Exception {
        List<String> chat = h.host.server().consoleChat();
        // Taking the size before the command makes the sublist hold only lines appended
        // afterwards; no await follows, so only replies already present when run returns are seen.
        int from = chat.size();
        h.run(line);
        // The pattern drops the section sign and the one character after it, so "§a¥0.00" becomes
        // "¥0.00".
        return String.join("\n", chat.subList(from, chat.size())).replaceAll("§.", "");
    }

    /** Opens the rewards menu afresh and returns the icon of the first reward once it is rendered. */
    static Material rewardIcon(HostPlayer player) throws Exception {
        h.run("@" + player.getName() + " close");
        h.run("@" + player.getName() + " mcxpay rewards");
        // These are the three states the reward test checks: PAPER before the total is reached,
        // EMERALD once the reward is claimable and CHEST after it is claimed. Waiting for any of
        // them means slot 0 has been drawn.
        Set<Material> icons = Set.of(Material.PAPER, Material.EMERALD, Material.CHEST);
        assertTrue(h.await(() -> {
            ItemStack item = player.getOpenInventory().getTopInventory().getItem(0);
            return item != null && icons.contains(item.getType());
        }));
        return player.getOpenInventory().getTopInventory().getItem(0).getType();
    }

    @Test
    void cumulativeRewardIsClaimedOnceWhenTheTotalIsReached() throws Exception {
        HostPlayer steve = h.player("Steve");
        assertEquals(Material.PAPER, rewardIcon(steve));
        h.run("@Steve mcxpay claim total-100");
        // Steve starts at a total of 0, so the claim fails and the message shows both the current
        // and the required total with two decimals.
        assertTrue(h.chatContains(steve, "累计充值不足：当前 ¥0.00，领取需要 ¥100.00"));
        h.run("@Steve mcxpay claim no-such-reward");
        assertTrue(h.chatContains(steve, "不存在该累计充值礼包"));

        // Adding 150 lifts the total past the 100 threshold, which turns the first icon to
        // EMERALD; clicking slot 0 then claims it from the menu.
        console("mcxpay total add Steve 150");
        assertEquals(Material.EMERALD, rewardIcon(steve));
        h.run("@Steve click 0");
        assertTrue(h.chatContains(steve, "领取成功"));
        assertTrue(h.dispatchedContains("give Steve gold_ingot 10"));

        // A second claim is refused, and the count of gold_ingot dispatches staying at 1 shows the
        // reward commands ran once.
        h.run("@Steve mcxpay claim total-100");
        assertTrue(h.chatContains(steve, "该累计充值礼包已经领取过了"));
        assertEquals(Material.CHEST, rewardIcon(steve));
        assertEquals(1, h.host.dispatched().stream().filter(d -> d.command().contains("gold_ingot")).count());
    }

    @Test
    void totalsAreAdjustedAndRanked() throws Exception {
        assertTrue(console("mcxpay total add Zed 300").contains("已增加玩家 Zed 的累计充值，当前为 ¥300.00"));
        // Zed goes 300 − 50 = 250, and the set of 20.5 is shown as 20.50, so totals print with two
        // decimals.
        assertTrue(console("mcxpay total take Zed 50").contains("当前为 ¥250.00"));
        assertTrue(console("mcxpay total set Alex 20.5").contains("当前为 ¥20.50"));
        assertTrue(console("mcxpay total Alex").contains("Alex 累计充值：¥20.50"));
        String ranking = console("mcxpay rank 1");
        // A ranking of size 1 lists only Zed at 250.00 and must contain no second entry.
        assertTrue(ranking.contains("1. Zed - ¥250.00") && !ranking.contains("2. "), ranking);

        // Taking 30 from 20.50 would give −9.50, so the change is rejected.
        assertTrue(console("mcxpay total take Alex 30").contains("累计充值不能小于 0"));
        // A negative amount, one with three decimals and a non-number all get the same rejection.
        for (String amount : new String[] {"-1", "1.234", "abc"}) {
            assertTrue(console("mcxpay total add Alex " + amount).contains("金额必须是不小于 0 的数字"));
        }
        assertTrue(console("mcxpay total add Alex").contains("用法: /mcxpay total"));
        assertTrue(console("mcxpay total give Alex 5").contains("操作只支持 add、take、set"));
        assertTrue(console("mcxpay rank 51").contains("排行数量必须在 1 到 50 之间"));
        // After all the rejected commands, Alex's total is still 20.50, so a failed command
        // changes nothing.
        assertTrue(console("mcxpay total Alex").contains("¥20.50"));

        // Bob, acting as a player, is refused both changing a total and reading another player's
        // total, each with its own message.
        HostPlayer bob = h.player("Bob");
        h.run("@Bob mcxpay total add Bob 5");
        h.run("@Bob mcxpay total Alex");
        assertTrue(h.chatContains(bob, "你没有调整玩家累计充值的权限"));
        assertTrue(h.chatContains(bob, "你没有查询其他玩家累计充值的权限"));
    }

    @Test
    void storeLinkAndCatalogueSync() throws Exception {
        HostPlayer sam = h.player("Sam");
        h.run("@Sam mcxpay store");
        // The link is the backend base URL plus /store/ and the server id, wrapped in angle
        // brackets.
        assertTrue(h.chatContains(sam, "<" + h.backend.baseUrl() + "/store/" + PluginHarness.SERVER_ID + ">"));

        // The sync runs every ten seconds: Sam, who joined after the first one, shows up in a later one.
        assertTrue(h.host.await(() -> h.backend.storeSync() != null
                && String.valueOf(h.backend.storeSync().get("onlinePlayers")).contains(sam.getUniqueId().toString()), 30000));
        Map<String, Object> sync = h.backend.storeSync();
        assertEquals("Minecraft 服务器商城", sync.get("title"));
        Map<?, ?> product = (Map<?, ?>) ((List<?>) sync.get("products")).get(0);
        // The first synced product is starter, with its price sent as the string "6.00".
        assertEquals(List.of("starter", "6.00"), List.of(product.get("id"), product.get("price")));
        // The command is sent with its execution prefix and the %player% placeholder still
        // unexpanded.
        assertEquals("[MCXPAY_EXEC:CONSOLE] give %player% diamond 5", ((List<?>) product.get("commands")).get(0));

        setStoreEnabled(false);
        // The finally block turns the store back on even if the assertion fails, so later tests in
        // the shared instance still see it enabled.
        try {
            h.run("@Sam mcxpay store");
            assertTrue(h.chatContains(sam, "商城入口已被服务器管理员关闭"));
        } finally {
            setStoreEnabled(true);
        }
    }

    /**
     * Edits store.enabled in the config file on disk, then reloads and waits for the success
     * message, reading only console lines added after the reload began.
     */
    static void setStoreEnabled(boolean enabled) throws Exception {
        File file = dir.resolve("plugins/McXPay/config.yml").toFile();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set("store.enabled", enabled);
        config.save(file);
        int from = h.host.server().consoleChat().size();
        h.run("mcxpay reload");
        assertTrue(h.await(() -> String.join("", h.host.server().consoleChat().subList(from, h.host.server().consoleChat().size())).contains("配置重载成功")));
    }

    @Test
    void checkoutRequestBecomesAnOrderDeliveredOncePaid() throws Exception {
        HostPlayer carl = h.player("Carl");
        Backend.CheckoutRequest request = h.backend.queueCheckout(carl.getUniqueId().toString(), "Carl", "starter", "alipay", "6.00");
        // The plug-in takes the queued checkout and marks it COMPLETED once it has created an
        // order, whose money matches starter's 6.00.
        assertTrue(h.await(() -> "COMPLETED".equals(request.state)));
        Backend.OrderRecord order = h.backend.orders.get(request.orderNo);
        assertEquals("6.00", order.money);
        PluginHarness.pay(order);
        // After payment, %player% in the starter command becomes Carl; the order then reaches
        // FINISHED and its 6.00 counts toward Carl's total.
        assertTrue(h.dispatchedContains("CONSOLE, op=true, command=give Carl diamond 5"));
        assertTrue(h.await(() -> "FINISHED".equals(order.status)));
        assertTrue(console("mcxpay total Carl").contains("Carl 累计充值：¥6.00"));
    }

    @Test
    void checkoutRequestsAreRejectedWithTheirCodes() throws Exception {
        String dan = h.player("Dan").getUniqueId().toString();
        // Four requests for Dan: an unknown gift, starter at 5.00 instead of 6.00, a valid
        // purchase, and an identical second one. The last is refused with GIFT_LIMIT_REACHED
        // although the first order is only created and never paid, so an unpaid order already
        // counts toward the limit.
        Backend.CheckoutRequest unknown = h.backend.queueCheckout(dan, "Dan", "no-such-gift", "alipay", "6.00");
        Backend.CheckoutRequest changed = h.backend.queueCheckout(dan, "Dan", "starter", "alipay", "5.00");
        Backend.CheckoutRequest first = h.backend.queueCheckout(dan, "Dan", "starter", "wechat", "6.00");
        Backend.CheckoutRequest overLimit = h.backend.queueCheckout(dan, "Dan", "starter", "wechat", "6.00");
        assertTrue(h.await(() -> "REJECTED".equals(unknown.state) && "REJECTED".equals(changed.state)
                && "COMPLETED".equals(first.state) && "REJECTED".equals(overLimit.state)));
        assertEquals(List.of("GIFT_NOT_FOUND", "GIFT_CHANGED", "GIFT_LIMIT_REACHED"),
                List.of(unknown.errorCode, changed.errorCode, overLimit.errorCode));
    }

    @Test
    void ordersReadyForDeliveryAreDelivered() throws Exception {
        HostPlayer eve = h.player("Eve");
        // The timestamp in the order number keeps this web order distinct from any earlier one in
        // the shared backend.
        Backend.OrderRecord web = new Backend.OrderRecord("WEB" + System.currentTimeMillis(), PluginHarness.SERVER_ID,
                eve.getUniqueId().toString(), "Eve", "网站礼包", "12.00", "wechat", 900, "https://127.0.0.1/pay/web");
        web.productId = "web-pack";
        web.rewardCommands = List.of("[MCXPAY_EXEC:CONSOLE] say %player% 网站订单 %order%");
        PluginHarness.pay(web);
        // The order goes into the backend already paid; the plug-in delivers it with %player% as
        // Eve and %order% as its order number, then reports it FINISHED.
        h.backend.orders.put(web.orderNo, web);
        assertTrue(h.dispatchedContains("say Eve 网站订单 " + web.orderNo));
        assertTrue(h.await(() -> "FINISHED".equals(web.status)));
    }
}
