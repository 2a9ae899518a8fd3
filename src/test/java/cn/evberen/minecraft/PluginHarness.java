package cn.evberen.minecraft;

import cn.fennovo.api.PaymentService;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import javax.net.ssl.HttpsURLConnection;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import stub.backend.Backend;
import stub.host.Host;
import stub.host.HostPlayer;

/**
 * The plug-in as a server runs it: the backend stand-in in this JVM, the host in a temp folder,
 * and XPayPlugin loaded from its classes folder with the bundled config filled in and pointed at
 * the stand-in.
 */
public final class PluginHarness implements AutoCloseable {
    public static final String SERVER_ID = "test-server-01";
    public static final String TOKEN = "0123456789abcdef0123456789abcdef";
    public static final String MYSQL_URL = "jdbc:mysql://127.0.0.1:3306/test";

    public final Path dir;
    public final Backend backend;
    public Host host;
    public JavaPlugin plugin;

    private PluginHarness(Path dir, Backend backend) {
        this.dir = dir;
        this.backend = backend;
    }

    /** Starts the stand-in and the host; settings override config.yml paths (e.g. "order-valid-seconds"). */
    public static PluginHarness start(Path dir, Map<String, Object> settings) throws Exception {
        Backend backend = Backend.start(0, SERVER_ID, TOKEN, Files.createDirectories(dir.resolve("updates")),
                Files.createDirectories(Path.of("backend")));
        HttpsURLConnection.setDefaultSSLSocketFactory(backend.clientSslContext().getSocketFactory());
        PluginHarness harness = new PluginHarness(dir, backend);
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new InputStreamReader(PluginHarness.class.getResourceAsStream("/config.yml"), StandardCharsets.UTF_8));
        config.set("server-id", SERVER_ID);
        config.set("token", TOKEN);
        config.set("api.base-url", backend.baseUrl());
        config.set("check-interval", 1);
        for (Map.Entry<String, Object> setting : settings.entrySet()) config.set(setting.getKey(), setting.getValue());
        Path dataFolder = Files.createDirectories(dir.resolve("plugins/McXPay"));
        config.save(dataFolder.resolve("config.yml").toFile());
        harness.startHost();
        return harness;
    }

    /** Settings for MySQL storage on the machine's MariaDB, with a user the test creates and empty tables. */
    public static Map<String, Object> mysql() throws Exception {
        Properties root = new Properties();
        root.setProperty("user", "root");
        root.setProperty("password", "");
        try (Connection connection = new com.mysql.cj.jdbc.Driver().connect(MYSQL_URL, root);
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE USER IF NOT EXISTS 'mcxpay_test'@'%' IDENTIFIED BY 'mcxpay-test-pw'");
            statement.execute("CREATE USER IF NOT EXISTS 'mcxpay_test'@'localhost' IDENTIFIED BY 'mcxpay-test-pw'");
            statement.execute("GRANT ALL ON test.* TO 'mcxpay_test'@'%'");
            statement.execute("GRANT ALL ON test.* TO 'mcxpay_test'@'localhost'");
            for (String table : new String[] {"mcxpay_gift_orders", "xpay_delivery_records", "xpay_orders",
                    "mcxpay_gift_limit_locks", "mcxpay_gift_reservations", "mcxpay_recharge_adjustments",
                    "mcxpay_cumulative_reward_claims", "xpay_operations", "xpay_schema_version", "xpay_plugin_meta",
                    "xpay_logs"}) {
                statement.execute("DROP TABLE IF EXISTS " + table);
            }
        }
        Map<String, Object> settings = new LinkedHashMap<>();
        settings.put("storage.type", "mysql");
        settings.put("storage.mysql.url", MYSQL_URL);
        settings.put("storage.mysql.username", "mcxpay_test");
        settings.put("storage.mysql.password", "mcxpay-test-pw");
        return settings;
    }

    /** Starts a host in the same folder and loads the plug-in; waits until its runtime is active. */
    public void startHost() throws Exception {
        host = Host.start(dir.toFile());
        plugin = host.load(new File(XPayPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        if (!host.await(() -> host.server().getServicesManager().load(PaymentService.class) != null, 15000)) {
            throw new IllegalStateException("plug-in did not start: " + host.log());
        }
    }

    /** Stops the host as a server stops, then starts it again. */
    public void restartHost() throws Exception {
        host.stop();
        startHost();
    }

    /** Stops the host; a call still running at stop answers once more and may write the store: waits for it. */
    public void stopHost() throws Exception {
        host.stop();
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().startsWith("McXPay-API-"))) {
            Thread.sleep(20);
        }
    }

    public void run(String line) throws Exception {
        host.run(line);
    }

    public HostPlayer player(String name) throws Exception {
        return host.player(name);
    }

    public boolean await(BooleanSupplier condition) throws InterruptedException {
        return host.await(condition, 15000);
    }

    /** True once a chat line the player received contains the text. */
    public boolean chatContains(HostPlayer player, String text) throws InterruptedException {
        return await(() -> List.copyOf(player.chat()).stream().anyMatch(line -> line.contains(text)));
    }

    public boolean dispatchedContains(String text) throws InterruptedException {
        return await(() -> List.copyOf(host.dispatched()).stream().anyMatch(d -> d.toString().contains(text)));
    }

    /** The order the stand-in created for the player, once there is one. */
    public Backend.OrderRecord awaitOrder(String playerName) throws InterruptedException {
        await(() -> backend.orders.values().stream().anyMatch(o -> o.playerName.equals(playerName)));
        return backend.orders.values().stream().filter(o -> o.playerName.equals(playerName))
                .max((a, b) -> a.orderNo.compareTo(b.orderNo)).orElseThrow();
    }

    /** What the player holds in the selected hotbar slot, or null. */
    public static Material held(HostPlayer player) {
        ItemStack item = player.getInventory().getItem(player.getInventory().getHeldItemSlot());
        return item == null ? null : item.getType();
    }

    /** The player holds two diamonds and sends the command; returns the order once its QR map is in hand. */
    public Backend.OrderRecord orderWithMap(String name, String command) throws Exception {
        run("@" + name + " hand DIAMOND 2");
        run("@" + name + " " + command);
        HostPlayer player = player(name);
        Backend.OrderRecord order = awaitOrder(name);
        if (!await(() -> held(player) == Material.FILLED_MAP)) throw new AssertionError("no QR map in hand: " + player.chat());
        return order;
    }

    /** The billing stand-in answers unpaid; only a test pays, by setting its in-memory order. */
    public static void pay(Backend.OrderRecord order) {
        order.paidTime = Instant.now().toString();
        order.status = "PAY_SUCCESS";
    }

    @Override
    public void close() throws Exception {
        try {
            if (host != null) stopHost(); // before the test's folder is removed
        } finally {
            backend.stop();
        }
    }
}
