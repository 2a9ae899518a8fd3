/*
 * End-to-end payment tests: the plugin runs in the host through PluginHarness against the Backend
 * from stub.backend, and player actions are sent as "@Name ..." lines. Orders are followed from
 * command or menu through QR map and backend status to delivery commands, which are checked with
 * dispatchedContains, and to the local status exposed by PaymentService. Tests that restart the
 * host keep the same data folder, so they cover first start, the legacy folder move, offline
 * delivery on join, and the choice after a restart between re-polling, delivering or failing. The
 * restart test runs once on SQLite and once on MySQL.
 */
package cn.evberen.minecraft.flow;

import static cn.evberen.minecraft.PluginHarness.held;
import static org.junit.jupiter.api.Assertions.*;

import cn.evberen.minecraft.PluginHarness;
import cn.evberen.minecraft.XPayPlugin;
import cn.evberen.minecraft.storage.DeliveryStatus;
import cn.evberen.minecraft.storage.MysqlStorage;
import cn.evberen.minecraft.storage.OrderStore;
import cn.evberen.minecraft.storage.SqliteStore;
import cn.fennovo.api.PaymentService;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import stub.backend.Backend;
import stub.host.Host;
import stub.host.HostPlayer;

/** The payment flow end to end: XPayPlugin in the host against the backend stand-in. */
class PaymentFlowTest {

    @Test
    void firstStartStopsOnPlaceholdersThenEnablesAndMovesTheLegacyFolder(@TempDir Path dir) throws Exception {
        // This host starts without harness settings. The plugin loads but stays disabled, writes
        // its default files and logs that no instance is configured.
        Host host = Host.start(dir.resolve("fresh").toFile());
        try {
            // The plugin is loaded from the location of the compiled XPayPlugin classes rather
            // than from a packaged jar.
            JavaPlugin plugin = host.load(new File(XPayPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
            assertFalse(plugin.isEnabled());
            assertTrue(Files.isRegularFile(dir.resolve("fresh/plugins/McXPay/config.yml")));
            assertTrue(Files.isRegularFile(dir.resolve("fresh/plugins/McXPay/messages.yml")));
            assertTrue(host.log().stream().anyMatch(l -> l.contains("McXPay 启动配置错误: 尚未配置实例")), host.log().toString());
        } finally {
            host.stop();
        }
        // Second part: with a configured server an order is created, the data folder is renamed to
        // the legacy plugins/XPay, and the host is restarted. The plugin must move the folder back
        // and still list the order.
        try (PluginHarness h = PluginHarness.start(dir.resolve("server"), Map.of())) {
            h.run("@Steve mcxpay alipay 10");
            Backend.OrderRecord order = h.awaitOrder("Steve");
            assertTrue(h.chatContains(h.player("Steve"), "二维码已生成"));
            h.host.stop();
            Files.move(dir.resolve("server/plugins/McXPay"), dir.resolve("server/plugins/XPay"));
            h.startHost();
            assertFalse(Files.exists(dir.resolve("server/plugins/XPay")));
            assertNotNull(h.host.server().getServicesManager().load(PaymentService.class));
            h.run("@Steve mcxpay query");
            assertTrue(h.chatContains(h.player("Steve"), order.orderNo), "the moved data and the command");
        }
    }

    @Test
    void menusAndGiftPurchaseCreateOrders(@TempDir Path dir) throws Exception {
        // The recharge menu, the gift menu and the buy command each create one order. Each order's
        // amount and pay type must match the expected row, and each buyer must get a pay link and
        // a map.
        try (PluginHarness h = PluginHarness.start(dir, Map.of())) {
            h.run("@Steve mcxpay recharge");
            h.run("@Steve click 1");
            HostPlayer steve = h.player("Steve");
            // The first click opens a second, 27-slot inventory, and the next click is made in
            // that screen.
            assertTrue(h.await(() -> steve.getOpenInventory() != null && steve.getOpenInventory().getTopInventory().getSize() == 27));
            h.run("@Steve click 15");
            h.run("@Alex mcxpay gifts");
            h.run("@Alex click 0");
            HostPlayer alex = h.player("Alex");
            assertTrue(h.await(() -> alex.getOpenInventory() != null && alex.getOpenInventory().getTopInventory().getSize() == 27));
            h.run("@Alex click 11");
            h.run("@Bob mcxpay buy starter wechat");
            String[][] expected = {{"Steve", "30.00", "wechat"}, {"Alex", "6.00", "alipay"}, {"Bob", "6.00", "wechat"}};
            for (String[] e : expected) {
                Backend.OrderRecord order = h.awaitOrder(e[0]);
                assertEquals(List.of(e[1], e[2]), List.of(order.money, order.payType));
                HostPlayer player = h.player(e[0]);
                assertTrue(h.chatContains(player, "/pay/" + order.orderNo));
                assertTrue(h.await(() -> held(player) == Material.FILLED_MAP), e[0]);
            }
            assertEquals("新手礼包", h.awaitOrder("Bob").productName);
        }
    }

    @Test
    void badAmountUnknownGiftAndUnknownChannelAreRefused(@TempDir Path dir) throws Exception {
        try (PluginHarness h = PluginHarness.start(dir, Map.of())) {
            HostPlayer steve = h.player("Steve");
            for (String line : new String[] {"alipay abc", "wechat 10001", "buy nosuch alipay",
                    "buy starter paypal", "paypal 10"}) {
                h.run("@Steve mcxpay " + line);
            }
            // The §c colour code before the amount and pay-type messages is removed for
            // comparison, while the gift refusal keeps its full prefix. 10001 is above the
            // 10000.00 upper limit.
            assertEquals(List.of("金额必须为正数，最多两位小数", "金额范围: 1.00 - 10000.00 元",
                    "§6[McXPay]§r §c不存在该礼包，请使用 /mcxpay gifts 查看。", "支付方式仅支持 alipay 或 wechat。",
                    "支付方式仅支持 alipay 或 wechat。"),
                    steve.chat().stream().map(l -> l.replaceAll("§c(?=[金支])", "")).toList());
            // None of the refused lines reached the backend.
            assertTrue(h.backend.orders.isEmpty());

            // Orders asked for while one is being created are refused, however many follow.
            h.host.sync(() -> {
                for (int i = 0; i < 3; i++) h.host.server().dispatchCommand(steve, "mcxpay alipay 10");
                return null;
            });
            assertTrue(h.chatContains(steve, "二维码已生成"));
            assertEquals(1, h.backend.orders.size());
        }
    }

    @Test
    void paidCustomOrderIsDelivered(@TempDir Path dir) throws Exception {
        try (PluginHarness h = PluginHarness.start(dir, Map.of())) {
            Backend.OrderRecord order = h.orderWithMap("Steve", "mcxpay alipay 10");
            HostPlayer steve = h.player("Steve");
            PluginHarness.pay(order);
            // The custom order's reward runs from the console with op, and its text names the
            // player, amount and order number.
            assertTrue(h.dispatchedContains("sender=CONSOLE, op=true, command=say Steve 充值了 10 元（订单 " + order.orderNo + "）"));
            assertTrue(h.await(() -> "FINISHED".equals(order.status)), order.status);
            assertTrue(h.chatContains(steve, "订单 " + order.orderNo + " 已发货完成"));
            // When the QR session ends, Steve holds a diamond again instead of the map.
            assertEquals(Material.DIAMOND, held(steve), "QR session ended");
            PaymentService service = h.host.server().getServicesManager().load(PaymentService.class);
            assertTrue(h.await(() -> "FINISHED".equals(service.getOrder(order.orderNo).getStatus())), "local order");
        }
    }

    @Test
    void paidGiftRunsItsCommandsWhenTheOfflinePlayerJoins(@TempDir Path dir) throws Exception {
        try (PluginHarness h = PluginHarness.start(dir, Map.of())) {
            h.run("@Steve mcxpay buy starter alipay");
            Backend.OrderRecord order = h.awaitOrder("Steve");
            assertTrue(h.chatContains(h.player("Steve"), order.orderNo));
            h.run("@Steve quit");
            PluginHarness.pay(order);
            assertTrue(h.await(() -> "DELIVERING".equals(order.status)));
            // After 1.5 seconds with Steve offline, no command may have been dispatched.
            Thread.sleep(1500);
            assertTrue(h.host.dispatched().isEmpty());
            // A line with only a player name brings Steve back online.
            h.run("@Steve");
            assertTrue(h.dispatchedContains("sender=CONSOLE, op=true, command=give Steve diamond 5"));
            assertTrue(h.dispatchedContains("sender=Steve, op=false, command=me 购买了新手礼包"));
            assertTrue(h.dispatchedContains("sender=Steve, op=true, command=give Steve bread 32"));
            assertTrue(h.await(() -> "FINISHED".equals(order.status)), order.status);
            // The op given for the third command must not remain after delivery.
            assertFalse(h.player("Steve").isOp());
        }
    }

    @Test
    void unpaidOrderExpiresQuietly(@TempDir Path dir) throws Exception {
        try (PluginHarness h = PluginHarness.start(dir, Map.of())) {
            Backend.OrderRecord order = h.orderWithMap("Steve", "mcxpay wechat 5");
            HostPlayer steve = h.player("Steve");
            // The backend marks the order failed as expired. The plugin must end the QR display
            // without showing a failure message, and query must find no open order.
            order.failCode = "PAYMENT_EXPIRED";
            order.status = "FAILED";
            assertTrue(h.await(() -> held(steve) == Material.DIAMOND), "QR session ended");
            assertTrue(steve.chat().stream().noneMatch(l -> l.contains("处理失败")), "quietly: " + steve.chat());
            h.run("@Steve mcxpay query");
            assertTrue(h.chatContains(steve, "没有"), steve.chat().toString());
        }
    }

    @Test
    void queryListsOpenOrdersAndReceiveDeliversPaidOnes(@TempDir Path dir) throws Exception {
        // check-interval 600 keeps the poller from seeing the payment during the test, so delivery
        // below comes from receive.
        try (PluginHarness h = PluginHarness.start(dir, Map.of("check-interval", 600))) {
            h.run("@Steve mcxpay alipay 10");
            HostPlayer steve = h.player("Steve");
            Backend.OrderRecord order = h.awaitOrder("Steve");
            assertTrue(h.chatContains(steve, order.orderNo));
            steve.chat().clear();
            h.run("@Steve mcxpay query");
            assertTrue(h.chatContains(steve, "未完成订单："));
            assertTrue(h.chatContains(steve, order.orderNo));
            h.run("@Steve mcxpay receive");
            assertTrue(h.chatContains(steve, "当前没有可手动收货的已支付订单"));
            // Paying and running receive in the same sync call makes receive the step that finds
            // the paid order.
            h.host.sync(() -> {
                PluginHarness.pay(order);
                return h.host.server().dispatchCommand(steve, "mcxpay receive");
            });
            assertTrue(h.chatContains(steve, "正在补发 1 个订单"));
            assertTrue(h.dispatchedContains("say Steve 充值了 10 元"));
            assertTrue(h.await(() -> "FINISHED".equals(order.status)), order.status);
        }
    }

    @Test
    void activeQrPendingLimitAndGiftLimitRefuseNewOrders(@TempDir Path dir) throws Exception {
        // With max-pending-orders-per-player set to 1, an open QR display, an unpaid order and a
        // gift purchase limit each refuse a new order. Only two backend orders may exist at the
        // end.
        try (PluginHarness h = PluginHarness.start(dir, Map.of("max-pending-orders-per-player", 1))) {
            h.run("@Steve mcxpay alipay 10");
            HostPlayer steve = h.player("Steve");
            assertTrue(h.chatContains(steve, "二维码已生成"));
            h.run("@Steve mcxpay alipay 10");
            assertTrue(h.chatContains(steve, "你已有正在显示的支付二维码"));
            h.run("@Steve drop");
            assertTrue(h.chatContains(steve, "已退出二维码显示"));
            h.run("@Steve mcxpay alipay 10");
            assertTrue(h.chatContains(steve, "你最多可保留 1 个未结订单"));
            h.run("@Alex mcxpay buy starter wechat");
            HostPlayer alex = h.player("Alex");
            assertTrue(h.chatContains(alex, "二维码已生成"));
            h.run("@Alex drop");
            assertTrue(h.chatContains(alex, "已退出二维码显示"));
            h.run("@Alex mcxpay buy starter wechat");
            // The gift's per-player limit refuses Alex's second purchase after he leaves the QR
            // display.
            assertTrue(h.chatContains(alex, "per-player purchase limit"));
            assertEquals(2, h.backend.orders.size());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mysql"})
    void restartPollsUnpaidDeliversPaidAndNeverRerunsInterruptedCommands(String storage, @TempDir Path dir) throws Exception {
        // The MySQL run takes its connection settings from the harness, while SQLite needs no
        // settings.
        Map<String, Object> settings = storage.equals("mysql") ? PluginHarness.mysql() : Map.of();
        try (PluginHarness h = PluginHarness.start(dir, settings)) {
            Backend.OrderRecord[] orders = new Backend.OrderRecord[3];
            String[][] buyers = {{"Steve", "alipay 10"}, {"Alex", "buy starter alipay"}, {"Carl", "wechat 20"}};
            for (int i = 0; i < 3; i++) {
                h.run("@" + buyers[i][0] + " mcxpay " + buyers[i][1]);
                orders[i] = h.awaitOrder(buyers[i][0]);
                assertTrue(h.chatContains(h.player(buyers[i][0]), orders[i].orderNo));
            }
            // Carl quits before paying, so his order waits in DELIVERING both at the backend and
            // in the local store.
            h.run("@Carl quit");
            PluginHarness.pay(orders[2]);
            assertTrue(h.await(() -> "DELIVERING".equals(orders[2].status)));
            PaymentService service = h.host.server().getServicesManager().load(PaymentService.class);
            assertTrue(h.await(() -> "DELIVERING".equals(service.getOrder(orders[2].orderNo).getStatus())));
            h.stopHost();
            // Alex pays while the host is down, so he can only be delivered after the restart.
            PluginHarness.pay(orders[1]);
            // The server dies while Carl's command runs: the step is left EXECUTING.
            try (OrderStore store = storage.equals("mysql")
                    ? new MysqlStorage(PluginHarness.MYSQL_URL, "mcxpay_test", "mcxpay-test-pw", PluginHarness.SERVER_ID)
                    : SqliteStore.fromDataFolder(dir.resolve("plugins/McXPay").toFile())) {
                store.createTables();
                store.startCommand(orders[2].orderNo, 0);
                assertEquals(DeliveryStatus.EXECUTING, store.findDeliveryRecords(orders[2].orderNo).get(0).getStatus());
            }
            h.startHost();
            // At start the plugin logs that one interrupted command needs a manual check.
            assertTrue(h.host.log().stream().anyMatch(l -> l.contains("1 条被中断的奖励指令需要人工检查")), h.host.log().toString());
            h.run("@Steve");
            h.run("@Alex");
            h.run("@Carl");
            assertTrue(h.dispatchedContains("sender=Alex, op=true, command=give Alex bread 32"));
            // Steve pays once the start has read the stored orders, so the poller tracks his unpaid order by then.
            assertTrue(h.await(() -> "FINISHED".equals(orders[1].status)));
            PluginHarness.pay(orders[0]);
            assertTrue(h.dispatchedContains("say Steve 充值了 10 元"));
            assertTrue(h.chatContains(h.player("Steve"), "订单 " + orders[0].orderNo + " 已发货完成"), "polled again");
            // Steve's order must be found by polling after the restart. Carl's interrupted order
            // ends FAILED with DELIVERY_FAILED, and none of his commands is dispatched again.
            assertTrue(h.await(() -> "FINISHED".equals(orders[0].status) && "FAILED".equals(orders[2].status)));
            assertTrue(h.host.dispatched().stream().noneMatch(d -> d.command().contains("Carl")));
            assertEquals("DELIVERY_FAILED", orders[2].failCode);
        }
    }
}
