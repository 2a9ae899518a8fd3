/*
 * Integration tests that start the plugin inside the host through PluginHarness and drive it with
 * console or player command lines. Each test then checks console chat, player chat, files on disk
 * and the PaymentService that the plugin registers with the services manager. The static helpers
 * are shared by the tests: console clears the console chat before it runs a line, service looks up
 * whatever provider is registered right now, and holdsMap inspects the player's held slot. jar
 * writes a small plugin jar for the update test. Each test opens its own harness in a temporary
 * folder and closes it through try-with-resources.
 */
package cn.evberen.minecraft.admin;

import static org.junit.jupiter.api.Assertions.*;

import cn.evberen.minecraft.PluginHarness;
import cn.fennovo.api.Order;
import cn.fennovo.api.OrderEvent;
import cn.fennovo.api.OrderListener;
import cn.fennovo.api.OrderSnapshot;
import cn.fennovo.api.PaymentPresentationProvider;
import cn.fennovo.api.PaymentService;
import cn.fennovo.api.PresentationMode;
import cn.fennovo.api.SignedOrder;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stub.backend.Backend;
import stub.host.HostPlayer;
import stub.host.HostServer;

/** Admin commands, help, tab completion and the PaymentService, as XPayPlugin runs them in the host. */
class AdminAndServiceTest {

    /** Runs a console line and waits for a console reply containing the text (colours stripped). */
    static boolean console(PluginHarness h, String line, String text) throws Exception {
        // Clearing first matters, because otherwise a reply with the same text from an earlier
        // line would satisfy the wait before this line had any effect.
        h.host.server().consoleChat().clear();
        h.run(line);
        // Colour codes are stripped before matching, so the expected text can be written without
        // formatting codes.
        return h.await(() -> h.host.server().consoleChat().stream().anyMatch(l -> ChatColor.stripColor(l).contains(text)));
    }

    static PaymentService service(PluginHarness h) {
        // The lookup is repeated on every call rather than cached, so comparing two calls shows
        // whether a reload replaced the registered runtime.
        return h.host.server().getServicesManager().load(PaymentService.class);
    }

    static boolean holdsMap(HostPlayer player) {
        // Only the currently selected hotbar slot is checked, and an empty slot (null) counts as
        // not holding a map.
        ItemStack item = player.getInventory().getItem(player.getInventory().getHeldItemSlot());
        return item != null && item.getType() == Material.FILLED_MAP;
    }

    /**
     * Covers three cases: two reloads in a row, where the second is turned away while the first
     * runs; a successful reload, which registers a new service object; and a reload of a broken
     * config, which must fail and leave the previous runtime serving orders.
     */
    @Test
    void reloadRebuildsTheRuntimeRefusesASecondOneAndKeepsTheOldOnABrokenConfig(@TempDir Path dir) throws Exception {
        try (PluginHarness h = PluginHarness.start(dir, Map.of())) {
            PaymentService before = service(h);
            // The replacement messages.yml holds only the reload.success key, so seeing that exact
            // text proves the reload read the new file.
            Files.writeString(dir.resolve("plugins/McXPay/messages.yml"), "reload:\n  success: \"已按新文本重载\"\n");
            HostServer server = h.host.server();
            // Both dispatches run inside one sync call, so the second one arrives while the first
            // reload is still in progress. The non-short-circuit & makes sure the second dispatch
            // runs even if the first returns false.
            h.host.sync(() -> server.dispatchCommand(server.getConsoleSender(), "mcxpay reload")
                    & server.dispatchCommand(server.getConsoleSender(), "mcxpay reload"));
            assertTrue(h.await(() -> server.consoleChat().stream().anyMatch(l -> l.contains("已按新文本重载"))));
            // The second reload must have received the "please wait" reply instead of starting a
            // reload of its own.
            assertTrue(server.consoleChat().stream().anyMatch(l -> l.contains("正在重载，请稍候")), server.consoleChat().toString());
            PaymentService rebuilt = service(h);
            assertNotSame(before, rebuilt);

            Path config = dir.resolve("plugins/McXPay/config.yml");
            // This edit depends on the generated config containing the exact text "check-interval:
            // 1". If it does not, nothing is replaced and the reload would succeed.
            Files.writeString(config, Files.readString(config).replace("check-interval: 1", "check-interval: -5"));
            assertTrue(console(h, "mcxpay reload", "配置重载失败: check-interval 必须为正数"));
            // assertSame shows that the failed reload did not register a new service.
            assertSame(rebuilt, service(h));
            h.run("@Steve mcxpay alipay 10");
            // The amount 10 comes back from the backend formatted with two decimals as "10.00".
            assertEquals("10.00", h.awaitOrder("Steve").money, "the old runtime still serves");
        }
    }

    /**
     * Writes a jar that holds a plugin.yml with the given name and version and the plugin's main
     * class name, followed by 4096 filler bytes under the main class entry. The bytes are returned
     * so the test can compare them with the installed copy.
     */
    static byte[] jar(Path file, String name, String version) throws Exception {
        try (OutputStream out = Files.newOutputStream(file); JarOutputStream jar = new JarOutputStream(out)) {
            jar.putNextEntry(new JarEntry("plugin.yml"));
            jar.write(("name: " + name + "\nversion: " + version + "\nmain: cn.evberen.minecraft.XPayPlugin\n").getBytes(StandardCharsets.UTF_8));
            jar.putNextEntry(new JarEntry("cn/evberen/minecraft/XPayPlugin.class"));
            byte[] filler = new byte[4096];
            // The fixed seed 1 gives the same filler on every run, so two calls with the same
            // arguments produce identical jars.
            new Random(1).nextBytes(filler);
            jar.write(filler);
        }
        // The file is read only after the try block, once the jar stream is closed and the archive
        // is completely written.
        return Files.readAllBytes(file);
    }

    /**
     * A newer jar placed in updates/ is announced in the log at start-up. The update command then
     * copies it to plugins/update/McXPay.jar after checking it. Later jars whose plugin.yml
     * version or name does not match are refused and leave the installed file unchanged.
     */
    @Test
    void updateOffersDownloadsAndChecksANewerJar(@TempDir Path dir) throws Exception {
        try (PluginHarness h = PluginHarness.start(dir, Map.of())) {
            byte[] newer = jar(dir.resolve("updates/McXPay-1.0.1.jar"), "McXPay", "1.0.1");
            // The restart is needed so the start-up check sees the jar, which was created after
            // the first start.
            h.restartHost();
            assertTrue(h.await(() -> h.host.log().stream().anyMatch(l -> l.contains("检测到 McXPay 插件新版本 1.0.1，当前版本为 1.0.0"))));
            assertTrue(console(h, "mcxpay update", "新版 1.0.1 已下载并校验完成"));
            Path installed = dir.resolve("plugins/update/McXPay.jar");
            assertArrayEquals(newer, Files.readAllBytes(installed));

            // The file name says 1.0.2 but plugin.yml says 1.0.1, so this jar is expected to be
            // refused as a version mismatch.
            jar(dir.resolve("updates/McXPay-1.0.2.jar"), "McXPay", "1.0.1");
            assertTrue(console(h, "mcxpay update", "下载插件版本与平台更新清单不一致"));
            // This jar carries a different plugin name, so it must be refused as not being this
            // plugin.
            jar(dir.resolve("updates/McXPay-1.0.3.jar"), "Other", "1.0.3");
            assertTrue(console(h, "mcxpay update", "下载文件不是 McXPay 插件"));
            assertArrayEquals(newer, Files.readAllBytes(installed));
            // The update folder still holds exactly one file, so the refused downloads left
            // nothing behind.
            assertEquals(List.of("McXPay.jar"), List.of(installed.getParent().toFile().list()));
        }
    }

    /**
     * Switching time sync off or on must be written back to security.auto-time-sync in config.yml
     * and reported in the reply. The status subcommand shows the switch and the offset, and an
     * unknown argument gets the usage line.
     */
    @Test
    void timesyncSwitchIsWrittenBackAndReported(@TempDir Path dir) throws Exception {
        try (PluginHarness h = PluginHarness.start(dir, Map.of())) {
            Path config = dir.resolve("plugins/McXPay/config.yml");
            assertTrue(console(h, "mcxpay timesync off", "已清除当前时间偏移"));
            // The default passed to getBoolean is the opposite of the expected value, so a missing
            // key also fails the assertion.
            assertFalse(YamlConfiguration.loadConfiguration(config.toFile()).getBoolean("security.auto-time-sync", true));

            assertTrue(console(h, "mcxpay timesync on", "签名时间自动校准已启用"));
            assertTrue(YamlConfiguration.loadConfiguration(config.toFile()).getBoolean("security.auto-time-sync", false));
            // Only the prefix is checked, because the offset shown after it depends on the clock
            // comparison at run time.
            assertTrue(console(h, "mcxpay timesync status", "已启用，当前偏移: "));

            assertTrue(console(h, "mcxpay timesync off", "已关闭"));
            // Once sync is off, the offset is reported as 0 seconds.
            assertTrue(console(h, "mcxpay timesync status", "已关闭，当前偏移: 0 秒"));
            assertTrue(console(h, "mcxpay timesync maybe", "用法: /mcxpay timesync <on|off|status>"));
        }
    }

    /**
     * Covers the promotion subcommands set, clear and reset, then two client payloads sent on the
     * MCXPAY plugin channel. The test only expects the payload that starts with abcdefgh to bind
     * Steve to a channel.
     */
    @Test
    void promotionCommandsAndTheClientBinding(@TempDir Path dir) throws Exception {
        try (PluginHarness h = PluginHarness.start(dir, Map.of("promotion.enabled", true))) {
            String steve = h.player("Steve").getUniqueId().toString();
            assertTrue(console(h, "mcxpay promotion set Steve ch-1", "当前归属：渠道 ch-1 (ch-1)"));
            assertTrue(console(h, "mcxpay promotion clear Steve", "已取消归属，并禁止客户端自动绑定"));
            assertTrue(console(h, "mcxpay promotion reset Steve", "尚未绑定"));
            h.run("@Steve plugmsg MCXPAY " + "b".repeat(42));
            h.run("@Steve plugmsg MCXPAY abcdefgh" + "A".repeat(35));
            boolean bound = false;
            // Binding happens after the payload arrives, so status is asked for up to 20 times.
            // Each call clears the console chat first, which makes get(0) the first reply line to
            // that status command.
            for (int i = 0; i < 20 && !bound; i++) {
                bound = console(h, "mcxpay promotion status " + steve, "[McXPay]")
                        && h.host.server().consoleChat().get(0).contains("当前归属：渠道 abcdefgh");
            }
            assertTrue(bound, "the client's token binds the player");

            // set with no channel id must answer with the usage text.
            assertTrue(console(h, "mcxpay promotion set Steve", "用法：/mcxpay promotion"));
            assertTrue(console(h, "mcxpay promotion status Nobody", "找不到已登录过的玩家"));
            // Alex has no promotion permission, so even asking for status is refused in his own
            // chat.
            h.run("@Alex mcxpay promotion status Steve");
            assertTrue(h.chatContains(h.player("Alex"), "你没有管理推广绑定的权限"));
        }
    }

    /**
     * Covers help and tab completion as the console and as an ordinary player, console commands
     * run on behalf of a named player, refusals of admin commands, and a single granted admin
     * permission that opens exactly one command.
     */
    @Test
    void helpTabCompletionActingForAPlayerAndPermissionRefusals(@TempDir Path dir) throws Exception {
        try (PluginHarness h = PluginHarness.start(dir, Map.of())) {
            HostServer server = h.host.server();
            HostPlayer alex = h.player("Alex");
            assertTrue(console(h, "mcxpay help", "/mcxpay reload - 重载 McXPay 配置"));
            h.run("@Alex mcxpay help");
            assertTrue(h.chatContains(alex, "/mcxpay menu"));
            // The player's help must leave out admin entries, checked here by the words reload and
            // total.
            assertFalse(alex.chat().stream().anyMatch(l -> l.contains("reload") || l.contains("total")));

            assertTrue(server.tabComplete(server.getConsoleSender(), "mcxpay ")
                    .containsAll(List.of("menu", "rank", "total", "reload", "update", "timesync")));
            List<String> forAlex = server.tabComplete(alex, "mcxpay ");
            assertTrue(forAlex.containsAll(List.of("menu", "query", "rank")) && !forAlex.contains("reload"), forAlex.toString());
            // The timesync arguments come back as the exact list off, on, status, in that order.
            assertEquals(List.of("off", "on", "status"), server.tabComplete(server.getConsoleSender(), "mcxpay timesync "));
            // Only Alex has joined at this point. The lowercase prefix a still completes to his
            // name for the console.
            assertEquals(List.of("Alex"), server.tabComplete(server.getConsoleSender(), "mcxpay store a"));
            // A player without admin rights gets no player names after store.
            assertEquals(List.of(), server.tabComplete(alex, "mcxpay store a"));

            // The console runs store as Alex, and the link that reaches Alex contains the
            // harness's server id.
            assertTrue(console(h, "mcxpay store Alex", "正在为玩家 Alex 执行指令"));
            assertTrue(h.chatContains(alex, "/store/" + PluginHarness.SERVER_ID));
            assertTrue(console(h, "mcxpay menu", "控制台执行时请在指令末尾填写在线玩家名称"));
            assertTrue(console(h, "mcxpay menu Nobody", "目标玩家 Nobody 不在线或不存在"));

            // Five admin lines are run as Alex. The assertion below expects their refusals in this
            // same order: three generic refusals, then the two specific ones for total.
            for (String line : List.of("reload", "update", "timesync on", "total Steve", "total add Steve 5")) {
                h.run("@Alex mcxpay " + line);
            }
            assertEquals(List.of("你没有权限执行此命令。", "你没有权限执行此命令。", "你没有权限执行此命令。",
                    "你没有查询其他玩家累计充值的权限。", "你没有调整玩家累计充值的权限。"),
                    alex.chat().stream().map(ChatColor::stripColor).filter(l -> l.contains("你没有"))
                            .map(l -> l.substring(l.indexOf("你没有"))).toList());
            // Granting only xpay.admin.timesync unlocks timesync for both the command and tab
            // completion, while reload stays hidden.
            h.run("@Alex perm xpay.admin.timesync");
            h.run("@Alex mcxpay timesync status");
            assertTrue(h.chatContains(alex, "自动校准"));
            assertTrue(server.tabComplete(alex, "mcxpay t").contains("timesync"));
            assertFalse(server.tabComplete(alex, "mcxpay r").contains("reload"));
        }
    }

    /**
     * Another plugin's view of the PaymentService: lifecycle listeners, a single presentation
     * provider whose mode decides whether a QR map is given, order snapshots, and unregistering
     * both.
     */
    @Test
    void anotherPluginUsesThePaymentService(@TempDir Path dir) throws Exception {
        try (PluginHarness h = PluginHarness.start(dir, Map.of())) {
            PaymentService service = service(h);
            assertEquals("1.0.1", service.getApiVersion());
            List<OrderEvent> events = new CopyOnWriteArrayList<>();
            OrderListener listener = events::add;
            service.addOrderLifecycleListener(listener);
            // Keeping the mode in an AtomicReference lets the loop change the provider's answer
            // before each order.
            AtomicReference<PresentationMode> mode = new AtomicReference<>(PresentationMode.UI_ONLY);
            List<SignedOrder> proofs = new CopyOnWriteArrayList<>();
            PaymentPresentationProvider provider = new PaymentPresentationProvider() {
                @Override public String getProviderName() { return "test-ui"; }
                @Override public PresentationMode resolvePresentation(Order order) { return mode.get(); }
                @Override public void onPaymentProof(SignedOrder proof) { proofs.add(proof); }
            };
            assertTrue(service.registerPaymentPresentationProvider(provider));
            PaymentPresentationProvider second = new PaymentPresentationProvider() {
                @Override public String getProviderName() { return "second"; }
                @Override public PresentationMode resolvePresentation(Order order) { return PresentationMode.PASS; }
                @Override public void onPaymentProof(SignedOrder proof) { }
            };
            // While the first provider is registered, a second registration returns false.
            assertFalse(service.registerPaymentPresentationProvider(second), "one provider at a time");

            // One player per mode, so each order can be told apart by its buyer.
            String[][] runs = {{"Steve", "UI_ONLY"}, {"Alex", "UI_AND_MAP"}, {"Bob", "PASS"}};
            for (String[] run : runs) {
                mode.set(PresentationMode.valueOf(run[1]));
                h.run("@" + run[0] + " mcxpay alipay 10");
                Backend.OrderRecord order = h.awaitOrder(run[0]);
                // A proof belongs to an order when its title equals the backend order number.
                assertTrue(h.await(() -> proofs.stream().anyMatch(p -> p.getOrder().getTitle().equals(order.orderNo))));
                HostPlayer player = h.player(run[0]);
                // UI_ONLY must not give a map, so its check does not wait. UI_AND_MAP and PASS
                // must both end with a map in the player's hand.
                assertTrue(run[1].equals("UI_ONLY") ? !holdsMap(player) : h.await(() -> holdsMap(player)), run[1]);
            }
            // Proofs arrive in run order. Steve's UI_ONLY proof has no signature, while Alex's
            // UI_AND_MAP proof carries one.
            assertNull(proofs.get(0).getSignature());
            assertNotNull(proofs.get(1).getSignature(), "the QR image goes with the map");

            Backend.OrderRecord steve = h.awaitOrder("Steve");
            HostPlayer steveOnline = h.player("Steve");
            assertFalse(holdsMap(steveOnline), "UI_ONLY: no map");
            assertTrue(h.chatContains(steveOnline, "订单有效时间"));
            assertTrue(steveOnline.chat().stream().noneMatch(l -> l.contains("正在生成二维码地图")), "UI_ONLY: no map promised");
            OrderSnapshot snapshot = service.getOrder(steve.orderNo);
            // The snapshot reports amount, pay type and the unpaid status WAIT_PAY.
            assertEquals(List.of("10.00", "alipay", "WAIT_PAY"), List.of(snapshot.getAmount().toPlainString(), snapshot.getPayType(), snapshot.getStatus()));
            assertEquals(List.of(steve.orderNo), service.getActiveOrders(steveOnline.getUniqueId()).stream().map(OrderSnapshot::getOrderNo).toList());
            // An order number shaped like a path returns null instead of an order.
            assertNull(service.getOrder("../x"));

            PluginHarness.pay(steve);
            assertTrue(h.await(() -> events.stream().anyMatch(e -> e.getStatus() == OrderEvent.OrderStatus.CLOSED)));
            // Filtering by payload keeps only Steve's events, and dropping STATUS_CHANGED leaves
            // the four lifecycle steps in order.
            assertEquals(List.of("CREATED", "QR_READY", "PAYMENT_SUCCESS", "CLOSED"), events.stream()
                    .filter(e -> steve.orderNo.equals(e.getPayload()) && e.getStatus() != OrderEvent.OrderStatus.STATUS_CHANGED)
                    .map(e -> e.getStatus().name()).toList());
            assertTrue(h.await(() -> service.getActiveOrders(steveOnline.getUniqueId()).isEmpty()));

            // After both are removed, Dan still gets a map by default, no new events are heard,
            // and the proof count stays at the three from the loop.
            assertTrue(service.unregisterPaymentPresentationProvider(provider));
            assertNull(service.getPaymentPresentationProvider());
            service.removeOrderLifecycleListener(listener);
            int heard = events.size();
            h.run("@Dan mcxpay alipay 10");
            h.awaitOrder("Dan");
            HostPlayer dan = h.player("Dan");
            assertTrue(h.await(() -> holdsMap(dan)));
            assertEquals(heard, events.size());
            assertEquals(3, proofs.size());
        }
    }
}
