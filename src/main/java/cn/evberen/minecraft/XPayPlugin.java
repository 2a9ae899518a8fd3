/*
 * Loads and merges the config and message files on the main thread, then builds storage, the API
 * client, delivery, polling and QR-map components on an async task. The finished components travel
 * in a RuntimeBundle back to the main thread, where activate publishes them into volatile fields
 * and registers them with Bukkit. closeRuntime detaches and closes those components, both on
 * reload and on disable. A reload parses the new config first, answers every command with a busy
 * message, tears the runtime down and reruns the same async build. The stopping flag and isEnabled
 * checks make a build that finishes after shutdown close its own resources instead of activating.
 */
package cn.evberen.minecraft;

import cn.fennovo.api.PaymentService;
import cn.evberen.minecraft.api.ApiCallback;
import cn.evberen.minecraft.api.ApiException;
import cn.evberen.minecraft.api.McXPayApiImpl;
import cn.evberen.minecraft.api.XPayApiClient;
import cn.evberen.minecraft.command.XPayCommand;
import cn.evberen.minecraft.delivery.CommandParser;
import cn.evberen.minecraft.delivery.DeliveryService;
import cn.evberen.minecraft.gift.CommandEntry;
import cn.evberen.minecraft.gift.ConfigMerger;
import cn.evberen.minecraft.gift.Gift;
import cn.evberen.minecraft.gift.RechargeConfig;
import cn.evberen.minecraft.map.QrMapBuilder;
import cn.evberen.minecraft.map.QrMapManager;
import cn.evberen.minecraft.mapitem.MapItemFactory;
import cn.evberen.minecraft.mapitem.MaterialUtils;
import cn.evberen.minecraft.order.DeliveryHandler;
import cn.evberen.minecraft.order.Order;
import cn.evberen.minecraft.order.OrderExpiry;
import cn.evberen.minecraft.order.OrderPoller;
import cn.evberen.minecraft.order.OrderStatus;
import cn.evberen.minecraft.order.OrderSynchronizer;
import cn.evberen.minecraft.order.PurchaseLimiter;
import cn.evberen.minecraft.payment.DeliveryCoordinator;
import cn.evberen.minecraft.promotion.PromotionListener;
import cn.evberen.minecraft.storage.MysqlStorage;
import cn.evberen.minecraft.storage.OrderStore;
import cn.evberen.minecraft.storage.PaymentOrder;
import cn.evberen.minecraft.storage.SqliteStore;
import cn.evberen.minecraft.storefront.StorefrontCheckoutHandler;
import cn.evberen.minecraft.update.PluginUpdater;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class XPayPlugin extends JavaPlugin {

    /**
     * Current validated config. requestReload replaces it before the rebuild starts, so activate,
     * the sync task and poll callbacks read the new one.
     */
    private RechargeConfig pluginConfig;
    /**
     * Runtime components. activate publishes them on the main thread and closeRuntime clears them.
     * The async initializer, scheduler tasks and poll callbacks read them from other threads, and
     * they see null once the runtime is closed.
     */
    private volatile XPayApiClient api;
    private volatile OrderStore storage;
    private volatile OrderPoller poller;
    private volatile DeliveryCoordinator delivery;
    private volatile QrMapManager qrSessions;
    private volatile Listener offHandListener;
    private volatile XPayCommand commandHandler;
    /**
     * Set only in onDisable. initializeOffMainThread, activate and scheduleDisable check it, so
     * work that completes after shutdown releases its resources and does nothing else.
     */
    private volatile boolean stopping;
    /**
     * True from the moment a new config parses until activate finishes. While it is set,
     * requestReload refuses to start a second reload.
     */
    private volatile boolean reloadInProgress;
    /**
     * The sender who asked for the running reload. activate sends it the success message once and
     * then clears it.
     */
    private volatile CommandSender reloadRequester;
    /**
     * -1 means no repeating sync task is scheduled. closeRuntime cancels the task only when the id
     * is 0 or greater.
     */
    private volatile int storefrontSyncTaskId = -1;
    private volatile StorefrontCheckoutHandler storefrontCheckouts;
    private volatile McXPayApiImpl extensionApi;
    private volatile PromotionListener promotionListener;

    @Override
    public void onEnable() {
        getLogger().info("运行环境: " + MaterialUtils.serverInfo());
        // On Folia the plugin disables itself before it touches the data folder or config.
        if (MaterialUtils.isFoliaServer()) {
            getLogger().severe("检测到 Folia。当前版本尚未使用 Folia 区域调度器，已安全停止加载。");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // Must run before saveDefaultConfig. The migration only moves the legacy folder when the
        // new data folder does not exist yet, and saving defaults would create it.
        migrateLegacyDataFolder();
        saveDefaultConfig();

        // Existing config files gain any new template keys here. messages.yml is copied only if it
        // is missing, and both files must be on disk before loadWithMessages reads them.
        saveConfigWithDefaults();
        saveMessagesFile();
        final RechargeConfig loadedConfig;
        try {
            // An invalid config throws a RuntimeException. The plugin then logs setup guidance and
            // disables, and no runtime component is built.
            loadedConfig = RechargeConfig.loadWithMessages(getConfig(), loadMessagesFile());
        } catch (RuntimeException e) {
            logConfigurationFailure(e);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        this.pluginConfig = loadedConfig;
        // The update check runs as its own async task. Its failures are only logged and never
        // affect enabling.
        scheduleStartupUpdateCheck(loadedConfig);

        try {
            // Creating tables and the API client happens off the main thread. onEnable returns
            // before any component exists, so the command and listeners are registered only later,
            // in activate.
            getServer().getScheduler().runTaskAsynchronously(this, new Runnable() {
                @Override
                public void run() {
                    initializeOffMainThread(loadedConfig);
                }
            });
        } catch (RuntimeException e) {
            getLogger().severe("无法安排 McXPay 初始化任务: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    /**
     * Prints the warning banner only when the updater reports a newer version. Update errors and
     * scheduling errors are logged at fine level only, so an unreachable server stays quiet at
     * startup.
     */
    private void scheduleStartupUpdateCheck(final RechargeConfig config) {
        try {
            getServer().getScheduler().runTaskAsynchronously(this, new Runnable() {
                @Override
                public void run() {
                    try {
                        PluginUpdater.UpdateInfo info = new PluginUpdater(XPayPlugin.this,
                                config.getBaseUrl()).checkForUpdate();
                        if (!info.isUpdateAvailable()) return;
                        getLogger().warning("==================================================");
                        getLogger().warning("检测到 McXPay 插件新版本 " + info.getLatestVersion()
                                + "，当前版本为 " + info.getCurrentVersion() + "。");
                        getLogger().warning("请在控制台执行 mcxpay update，下载完成后正常重启服务器。");
                        getLogger().warning("==================================================");
                    } catch (PluginUpdater.UpdateException ex) {
                        getLogger().fine("启动版本检查暂时不可用: " + ex.getMessage());
                    } catch (RuntimeException ex) {
                        getLogger().fine("启动版本检查异常: " + ex.getMessage());
                    }
                }
            });
        } catch (RuntimeException e) {
            getLogger().fine("无法安排启动版本检查: " + e.getMessage());
        }
    }

    /**
     * Only the exact lowercase value "mysql" selects MySQL. Any other storage type, including
     * null, falls back to SQLite in the plugin data folder.
     */
    private OrderStore createStorage(RechargeConfig config) {
        if ("mysql".equals(config.getStorageType())) {
            return new MysqlStorage(config.getMysqlUrl(), config.getMysqlUsername(),
                    config.getMysqlPassword(), config.getServerId());
        }
        return SqliteStore.fromDataFolder(getDataFolder());
    }

    private void initializeOffMainThread(RechargeConfig config) {
        // Track what has been created so far, so the catch block closes only the pieces that exist
        // when a later step throws.
        OrderStore createdStorage = null;
        XPayApiClient createdApi = null;
        try {
            OrderStore store = createStorage(config);
            createdStorage = store;
            store.createTables();
            XPayApiClient apiClient = new XPayApiClient(config);
            createdApi = apiClient;
            DeliveryService deliveryService = new DeliveryService(this, store);
            // Deliveries whose command run was cut off by a restart are only counted and logged
            // here for manual review.
            int unresolvedDeliveries = deliveryService.countRestartsDuringCommand();
            if (unresolvedDeliveries > 0) {
                getLogger().severe(unresolvedDeliveries + " 条被中断的奖励指令需要人工检查，系统不会自动重复执行。");
            }
            DeliveryCoordinator coordinator =
                    new DeliveryCoordinator(this, config, apiClient, store, deliveryService);
            QrMapManager qrManager = new QrMapManager(this, config);
            QrMapBuilder mapBuilder = new QrMapBuilder(this, new MapItemFactory(), qrManager, config);
            McXPayApiImpl extApi = new McXPayApiImpl(store, config, getLogger());
            OrderPoller orderPoller = new OrderPoller(this, apiClient, config.getCheckInterval(),
                    coordinator, createPollListener(extApi));
            final RuntimeBundle bundle = new RuntimeBundle(store, apiClient, coordinator,
                    orderPoller, mapBuilder, qrManager, extApi);
            // The plugin may have been disabled while this build ran. The bundle then closes its
            // API client and storage instead of being handed on.
            if (stopping || !isEnabled()) {
                bundle.close();
                return;
            }
            // Registering listeners, services and commands uses Bukkit API that belongs on the
            // main thread, so activation is scheduled there.
            getServer().getScheduler().runTask(this, new Runnable() {
                @Override
                public void run() {
                    activate(bundle);
                }
            });
        } catch (RuntimeException e) {
            if (createdApi != null) createdApi.close();
            if (createdStorage != null) createdStorage.close();
            getLogger().severe("McXPay 启动存储错误: " + e.getMessage());
            scheduleDisable();
        }
    }

    private void activate(RuntimeBundle bundle) {
        // Checked again because shutdown can happen between scheduling this task and running it.
        if (stopping || !isEnabled()) {
            bundle.close();
            return;
        }
        // Fields are published before any listener or command is registered, so callbacks that
        // read them never see the previous null values.
        storage = bundle.storage;
        api = bundle.api;
        delivery = bundle.delivery;
        poller = bundle.poller;
        qrSessions = bundle.qrSessions;
        extensionApi = bundle.extensionApi;
        // Exposes the extension API to other plugins as a PaymentService through the Bukkit
        // services manager. closeRuntime unregisters it.
        getServer().getServicesManager().register(PaymentService.class, extensionApi, this,
                ServicePriority.Normal);
        getServer().getPluginManager().registerEvents(qrSessions, this);
        // Null on servers without the off-hand swap event, so only the base QR-session listener is
        // registered there.
        offHandListener = createOffHandListener(qrSessions);
        if (offHandListener != null) {
            getServer().getPluginManager().registerEvents(offHandListener, this);
        }
        getServer().getPluginManager().registerEvents(delivery, this);
        PluginCommand command = getCommand("mcxpay");
        // Disabling here triggers onDisable, whose closeRuntime releases the components already
        // published above.
        if (command == null) {
            getLogger().severe("plugin.yml 中缺少 mcxpay 指令定义");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // One limiter instance is shared by the command handler and the storefront checkout
        // handler, so both consult the same purchase counts.
        final PurchaseLimiter purchaseLimiter = new PurchaseLimiter(storage);
        XPayCommand handler = new XPayCommand(this, pluginConfig, api, poller,
                bundle.mapBuilder, storage, purchaseLimiter, delivery, extensionApi,
                new XPayCommand.ReloadHandler() {
                    @Override
                    public void reload(CommandSender sender) {
                        requestReload(sender);
                    }
                });
        commandHandler = handler;
        // Replaces the temporary busy executor that requestReload installs during a rebuild.
        command.setExecutor(handler);
        command.setTabCompleter(handler);
        getServer().getPluginManager().registerEvents(handler, this);
        delivery.start();
        // 注册促销事件监听器
        if (pluginConfig.isPromotionEnabled()) {
            promotionListener = new PromotionListener(this, api);
            PromotionListener.register(this, promotionListener);
        }
        // The poller starts after delivery, so status changes it reports can reach a running
        // delivery coordinator.
        poller.start();
        StorefrontCheckoutHandler checkouts = new StorefrontCheckoutHandler(this, pluginConfig,
                api, storage, purchaseLimiter, poller, extensionApi);
        storefrontCheckouts = checkouts;
        checkouts.start();
        // Schedules the repeating catalogue sync only when the store is enabled.
        startStorefrontSync();
        // Pending orders are reloaded only after the poller and delivery are running, because the
        // restore task hands orders to both.
        restoreActiveOrdersOffMainThread();
        getLogger().info("McXPay 已启用，服务器标识: " + pluginConfig.getServerId());
        getLogger().info("玩家入口: /mcxpay | 管理员: /mcxpay reload、/mcxpay update、/mcxpay timesync");
        if (pluginConfig.isStoreEnabled()) {
            getLogger().info("实例商品网站: " + pluginConfig.getBaseUrl()
                    + "/store/" + pluginConfig.getServerId());
        }
        // The requester is read and cleared before sending, so the success message goes out once
        // per reload.
        reloadInProgress = false;
        CommandSender requester = reloadRequester;
        reloadRequester = null;
        if (requester != null) {
            send(requester, pluginConfig.getMessage("reload.success",
                    "%prefix%&a配置重载成功。"));
        }
    }

    private void requestReload(CommandSender sender) {
        // A second reload is refused until activate clears the flag.
        if (reloadInProgress) {
            send(sender, pluginConfig.getMessage("reload.in-progress",
                    "%prefix%&e正在重载，请稍候。"));
            return;
        }
        RechargeConfig nextConfig;
        try {
            // The new config is fully parsed before anything is torn down. If it fails, the
            // running runtime stays untouched and the error text is sent using the old config's
            // messages.
            reloadConfig();
            saveConfigWithDefaults();
            saveMessagesFile();
            nextConfig = RechargeConfig.loadWithMessages(getConfig(), loadMessagesFile());
        } catch (RuntimeException e) {
            send(sender, pluginConfig.getMessage("reload.failed",
                    "%prefix%&c配置重载失败: %error%", "%error%", e.getMessage()));
            return;
        }
        reloadInProgress = true;
        reloadRequester = sender;
        send(sender, nextConfig.getMessage("reload.validating",
                "%prefix%&e配置验证通过，正在重建运行组件……"));
        // Until activate installs the real handler, every /mcxpay use gets the in-progress message
        // from the new config.
        PluginCommand command = getCommand("mcxpay");
        if (command != null) {
            command.setExecutor(new CommandExecutor() {
                @Override
                public boolean onCommand(CommandSender commandSender, Command ignored,
                                         String alias, String[] arguments) {
                    send(commandSender, nextConfig.getMessage("reload.in-progress",
                            "%prefix%&e正在重载，请稍候。"));
                    return true;
                }
            });
        }
        // The old runtime closes before the config is swapped, so the async rebuild and later
        // readers see only the new config.
        closeRuntime();
        pluginConfig = nextConfig;
        getServer().getScheduler().runTaskAsynchronously(this, new Runnable() {
            @Override
            public void run() {
                initializeOffMainThread(nextConfig);
            }
        });
    }

    /**
     * Logs the error followed by the first-time setup steps that tell the owner where server-id
     * and token come from.
     */
    private void logConfigurationFailure(RuntimeException exception) {
        getLogger().severe("McXPay 启动配置错误: " + exception.getMessage());
        getLogger().severe("首次安装请按以下步骤完成实例配置：");
        getLogger().severe("1) 登录 https://panel.example/dashboard/instances.html");
        getLogger().severe("2) 新增服务器实例，复制 server-id 与 token");
        getLogger().severe("3) 填入 plugins/McXPay/config.yml 后重新启动服务器");
        getLogger().severe("注意：每个子服必须使用独立实例，token 不要公开或跨服共用。");
    }

    private void closeRuntime() {
        // Each field is copied into a local and then cleared first, so the sync task and poll
        // callbacks see null and stop before the components are shut down. Every step checks for
        // null, so calling this before activation or twice does nothing extra.
        QrMapManager currentQrSessions = qrSessions;
        Listener currentOffHandListener = offHandListener;
        XPayCommand currentCommand = commandHandler;
        OrderPoller currentPoller = poller;
        DeliveryCoordinator currentDelivery = delivery;
        XPayApiClient currentApi = api;
        OrderStore currentStorage = storage;
        StorefrontCheckoutHandler currentCheckouts = storefrontCheckouts;
        McXPayApiImpl currentExtApi = extensionApi;
        PromotionListener currentPromotion = promotionListener;
        qrSessions = null;
        offHandListener = null;
        commandHandler = null;
        poller = null;
        delivery = null;
        api = null;
        storage = null;
        storefrontCheckouts = null;
        extensionApi = null;
        promotionListener = null;
        if (currentPromotion != null) {
            PromotionListener.unregister(this, currentPromotion);
        }
        if (currentExtApi != null) {
            getServer().getServicesManager().unregister(
                    PaymentService.class, currentExtApi);
        }
        // The id is reset before cancelling, so a later call never cancels the same task twice.
        int syncTask = storefrontSyncTaskId;
        storefrontSyncTaskId = -1;
        if (syncTask >= 0) getServer().getScheduler().cancelTask(syncTask);
        if (currentQrSessions != null) {
            // Sessions are ended before their listener is unregistered.
            currentQrSessions.endAllSessions();
            HandlerList.unregisterAll(currentQrSessions);
        }
        if (currentOffHandListener != null) HandlerList.unregisterAll(currentOffHandListener);
        if (currentCommand != null) {
            currentCommand.closeMenus();
            HandlerList.unregisterAll(currentCommand);
        }
        // The poller stops before delivery, the API client and storage close, so no new status
        // change reaches closed components. Storage closes last because the others were built on
        // it.
        if (currentPoller != null) currentPoller.stop();
        if (currentDelivery != null) {
            HandlerList.unregisterAll(currentDelivery);
            currentDelivery.close();
        }
        if (currentCheckouts != null) currentCheckouts.close();
        if (currentApi != null) currentApi.close();
        if (currentStorage != null) currentStorage.close();
    }

    /**
     * The listener class is loaded by reflection only after the swap event class is found, so old
     * servers never link code that refers to the missing event. A LinkageError covers servers with
     * an incomplete off-hand API. Null means no off-hand listener.
     */
    private Listener createOffHandListener(QrMapManager qrSessions) {
        if (!MaterialUtils.classExists(
                "org.bukkit.event.player.PlayerSwapHandItemsEvent")) {
            getLogger().info("兼容模式: 当前版本无副手 API（Minecraft 1.7.10/1.8）。");
            return null;
        }
        try {
            Class<?> type = Class.forName("cn.evberen.minecraft.map.OffHandSwapListener");
            return (Listener) type.getConstructor(
                    QrMapManager.class).newInstance(qrSessions);
        } catch (ReflectiveOperationException exception) {
            getLogger().warning("副手保护监听器不可用，已继续使用基础背包保护: "
                    + exception.getMessage());
            return null;
        } catch (LinkageError exception) {
            getLogger().warning("当前核心的副手 API 不完整，已继续使用基础背包保护。");
            return null;
        }
    }

    /**
     * Runs first after 1 tick and then every 20 × 10 = 200 ticks, which is ten seconds at 20 ticks
     * per second.
     */
    private void startStorefrontSync() {
        if (!pluginConfig.isStoreEnabled()) return;
        storefrontSyncTaskId = getServer().getScheduler().scheduleSyncRepeatingTask(this,
                new Runnable() {
                    @Override
                    public void run() {
                        syncStorefront();
                    }
                }, 1L, 20L * 10L);
    }

    private void syncStorefront() {
        // Fields are read once into locals. The task returns without a request once the runtime
        // has been closed or the store is turned off.
        XPayApiClient client = api;
        RechargeConfig current = pluginConfig;
        if (client == null || current == null || !current.isStoreEnabled()) return;
        // LinkedHashMap keeps the JSON fields in the order they are put.
        LinkedHashMap<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("title", current.getStoreTitle());
        body.put("description", current.getStoreDescription());
        body.put("currencyName", current.getCurrencyName());
        // Custom recharge is advertised only when the feature and its menu entry are both enabled.
        body.put("customRechargeEnabled", current.isCustomRechargeEnabled()
                && current.isMenuEnabled("custom-recharge"));
        // toPlainString writes amounts without an exponent, so a value such as 1E+2 is sent as
        // "100".
        body.put("customMinAmount", current.getMinimumAmount().toPlainString());
        body.put("customMaxAmount", current.getMaximumAmount().toPlainString());
        body.put("customCommands", new ArrayList<String>(current.getRewardCommands()));
        ArrayList<Map<String, Object>> products = new ArrayList<Map<String, Object>>();
        for (Gift gift : current.getGifts().values()) {
            LinkedHashMap<String, Object> product = new LinkedHashMap<String, Object>();
            product.put("id", gift.getId());
            product.put("name", gift.getDisplayName());
            product.put("description", joinLines(gift.getDescription()));
            product.put("price", gift.getPrice().toPlainString());
            product.put("playerPurchaseLimit", gift.getPurchaseLimit());
            ArrayList<String> rewards = new ArrayList<String>();
            for (CommandEntry command : gift.getCommands()) {
                // Each reward command is serialized through CommandParser.encode before it is
                // sent.
                rewards.add(CommandParser.encode(command));
            }
            product.put("commands", rewards);
            products.add(product);
        }
        body.put("products", products);
        ArrayList<Map<String, Object>> players = new ArrayList<Map<String, Object>>();
        // The online player list is rebuilt on every run, so each request carries a fresh
        // snapshot.
        for (Player player : MaterialUtils.listOnlinePlayers()) {
            LinkedHashMap<String, Object> value = new LinkedHashMap<String, Object>();
            value.put("uuid", player.getUniqueId().toString());
            value.put("name", player.getName());
            players.add(value);
        }
        body.put("onlinePlayers", players);
        // A new random UUID string is passed with each request. Success needs no handling, and
        // only non-retryable failures are logged so transient errors stay quiet.
        client.requestJsonAsync("PUT", "/api/xpay/v1/store/sync",
                Collections.emptyMap(), body, UUID.randomUUID().toString(),
                new ApiCallback<Map<String, Object>>() {
                    @Override
                    public void onSuccess(Map<String, Object> data) {
                    }

                    @Override
                    public void onFailure(ApiException error) {
                        if (!error.isRetryable()) {
                            getLogger().warning("商城目录同步失败: " + error.getCode());
                        }
                    }
                });
    }

    /**
     * Joins lines with newline separators and no trailing newline. For example, ["a","b"] gives
     * "a\nb" and an empty list gives "".
     */
    private static String joinLines(List<String> lines) {
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            if (text.length() > 0) text.append('\n');
            text.append(line);
        }
        return text.toString();
    }

    private void migrateLegacyDataFolder() {
        File dataFolder = getDataFolder();
        File parent = dataFolder.getParentFile();
        File legacyFolder = parent == null ? null : new File(parent, "XPay");
        // Migrates only when the new folder is absent, a parent folder exists and a legacy XPay
        // directory is present. Otherwise it does nothing.
        if (dataFolder.exists() || legacyFolder == null || !legacyFolder.isDirectory()) return;
        try {
            Files.move(legacyFolder.toPath(), dataFolder.toPath());
            getLogger().info("已将旧版 plugins/XPay 数据目录迁移到 plugins/McXPay。");
        } catch (Exception exception) {
            // A failed move becomes an IllegalStateException, which onEnable does not catch.
            throw new IllegalStateException("Cannot migrate plugins/XPay to plugins/McXPay: "
                    + exception.getMessage(), exception);
        }
    }

    private void saveMessagesFile() {
        File file = new File(getDataFolder(), "messages.yml");
        // Copies the bundled file only when none exists, so an existing messages.yml is never
        // overwritten.
        if (!file.isFile()) saveResource("messages.yml", false);
    }

    private void saveConfigWithDefaults() {
        File file = new File(getDataFolder(), "config.yml");
        // On first run the bundled file is copied as-is and reloaded, with no merge needed.
        if (!file.isFile()) {
            saveResource("config.yml", false);
            reloadConfig();
            return;
        }
        try {
            String existingText = readConfigText(file);
            String template = readBundledConfigText();
            // Merges the existing text with the bundled template, then normalizes the result
            // against the template. The file is rewritten only if the text changed, and it is
            // reloaded either way so getConfig matches the disk.
            String upgraded = ConfigMerger.normalize(
                    ConfigMerger.merge(existingText, template), template);
            if (!upgraded.equals(existingText)) writeConfigText(file, upgraded);
            reloadConfig();
        } catch (IOException exception) {
            throw new IllegalStateException("配置文件更新失败: " + exception.getMessage(), exception);
        }
    }

    private static String readConfigText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private String readBundledConfigText() throws IOException {
        InputStream input = getResource("config.yml");
        // A jar without the template is treated as a fatal configuration error. The stream is
        // closed in the finally block even when reading fails.
        if (input == null) throw new IllegalStateException("缺少内置 config.yml 模板");
        try {
            return new String(readAll(input), StandardCharsets.UTF_8);
        } finally {
            input.close();
        }
    }

    private static void writeConfigText(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        // Reads 4096-byte chunks until read returns -1 at end of stream.
        while ((read = input.read(buffer)) >= 0) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private FileConfiguration loadMessagesFile() {
        File file = new File(getDataFolder(), "messages.yml");
        try {
            YamlConfiguration configuration = new YamlConfiguration();
            configuration.load(file);
            return configuration;
        } catch (Exception exception) {
            throw new IllegalArgumentException("messages.yml 读取失败: "
                    + exception.getMessage(), exception);
        }
    }

    private void restoreActiveOrdersOffMainThread() {
        // Runs async and reads the storage, poller and delivery fields when it executes. If a
        // reload has cleared them, the resulting exception is caught and logged.
        getServer().getScheduler().runTaskAsynchronously(this, new Runnable() {
            @Override
            public void run() {
                try {
                    // Fetches at most 1000 rows. Orders awaiting payment go back to the poller,
                    // paid or half-delivered orders are handed to delivery again, and rows in any
                    // other status are ignored.
                    for (PaymentOrder row : storage.findOrdersDueForCheck(Long.MAX_VALUE, 1000)) {
                        final Order order = toSnapshot(row);
                        if (row.getStatus() == cn.evberen.minecraft.storage.OrderStatus.WAIT_PAY) {
                            poller.track(order);
                        } else if (row.getStatus() == cn.evberen.minecraft.storage.OrderStatus.PAY_SUCCESS
                                || row.getStatus() == cn.evberen.minecraft.storage.OrderStatus.DELIVERING) {
                            delivery.deliver(order, new DeliveryHandler.DeliveryCallback() {
                                @Override
                                public void onDelivered() {
                                }
                            });
                        }
                    }
                } catch (RuntimeException exception) {
                    getLogger().warning("无法恢复未完成订单: " + exception.getMessage());
                }
            }
        });
    }

    private void scheduleDisable() {
        // Skipped during shutdown or when already disabled. The scheduled task checks isEnabled
        // again, because disabling may happen before it runs.
        if (stopping || !isEnabled()) {
            return;
        }
        try {
            getServer().getScheduler().runTask(this, new Runnable() {
                @Override
                public void run() {
                    if (isEnabled()) {
                        getServer().getPluginManager().disablePlugin(XPayPlugin.this);
                    }
                }
            });
        } catch (RuntimeException ignored) {
            // 调度器已不可用时忽略。
        }
    }

    private OrderPoller.PollListener createPollListener(final McXPayApiImpl extApi) {
        return new OrderPoller.PollListener() {
            @Override
            public void onStatusChanged(Order previous, final Order current) {
                extApi.statusChanged(previous, current);
                try {
                    OrderSynchronizer.syncOrder(storage, current, pluginConfig.getCheckInterval());
                } catch (RuntimeException exception) {
                    getLogger().severe("无法保存订单 " + current.getOrderNo() + ": "
                            + exception.getMessage());
                }
                // Player lookup, map sessions and chat messages run on the main thread through a
                // delayed sync task.
                getServer().getScheduler().scheduleSyncDelayedTask(XPayPlugin.this, new Runnable() {
                    @Override
                    public void run() {
                        QrMapManager sessions = qrSessions;
                        // Any status other than WAIT_PAY ends the order's QR map sessions, even
                        // when the player is offline.
                        if (sessions != null && current.getStatus() != OrderStatus.WAIT_PAY) {
                            sessions.endSessionsByKey(current.getOrderNo());
                        }
                        Player player = getServer().getPlayer(current.getPlayerUuid());
                        if (player == null || !player.isOnline()) {
                            return;
                        }
                        if (current.getStatus() == OrderStatus.PAY_SUCCESS) {
                            if (sessions != null) sessions.unblockKey(current.getOrderNo());
                            send(player, pluginConfig.getMessage("order.paid",
                                    "%prefix%%payment%&a 订单 %order% 已支付，正在发货。",
                                    "%order%", current.getOrderNo(),
                                    "%payment%", paymentName(current.getPayType())));
                        } else if (current.getStatus() == OrderStatus.FINISHED) {
                            if (sessions != null) sessions.unblockKey(current.getOrderNo());
                            send(player, pluginConfig.getMessage("order.finished",
                                    "%prefix%%payment%&a 订单 %order% 已发货完成。",
                                    "%order%", current.getOrderNo(),
                                    "%payment%", paymentName(current.getPayType())));
                        } else if (current.getStatus() == OrderStatus.FAILED) {
                            // An expired unpaid order ends quietly. Any other failure is reported
                            // only when tryUnblockKey returns false.
                            if (OrderExpiry.isPaymentExpired(current)) {
                                if (sessions != null) sessions.tryUnblockKey(current.getOrderNo());
                                return;
                            }
                            if (sessions != null && sessions.tryUnblockKey(current.getOrderNo())) {
                                return;
                            }
                            send(player, pluginConfig.getMessage("order.failed",
                                    "%prefix%%payment%&c 订单 %order% 处理失败，请联系管理员。",
                                    "%order%", current.getOrderNo(),
                                    "%payment%", paymentName(current.getPayType())));
                        }
                    }
                });
            }

            @Override
            public void onPollError(String orderNo, ApiException error) {
                // Retryable poll errors are not logged. Only non-retryable ones produce a warning
                // with the error code.
                if (!error.isRetryable()) {
                    getLogger().warning("查询订单 " + orderNo + " 失败: " + error.getCode());
                }
            }
        };
    }

    /**
     * Status is mapped by enum name, so a storage status with no matching name in the order enum
     * makes valueOf throw. Epoch milliseconds become ISO-8601 text, for example 0 gives
     * "1970-01-01T00:00:00Z". Missing paid or delivered times stay null, and a malformed UUID
     * string throws.
     */
    private static Order toSnapshot(PaymentOrder row) {
        return new Order(
                row.getOrderNo(), row.getServerId(), UUID.fromString(row.getPlayerUuid()),
                row.getPlayerName(), row.getMoney(), row.getPayType(),
                OrderStatus.valueOf(row.getStatus().name()),
                Instant.ofEpochMilli(row.getCreatedTime()).toString(),
                row.getPaidTime() == null ? null : Instant.ofEpochMilli(row.getPaidTime()).toString(),
                row.getDeliveredTime() == null ? null
                        : Instant.ofEpochMilli(row.getDeliveredTime()).toString(),
                row.getFailCode());
    }

    /**
     * A null or empty message is not sent, so a blank entry in messages.yml silences that message.
     */
    private static void send(CommandSender sender, String text) {
        if (text != null && !text.isEmpty()) sender.sendMessage(text);
    }

    /**
     * Only "wechat" in any letter case selects the WeChat name. Every other value, including null,
     * gets the Alipay name.
     */
    private String paymentName(String payType) {
        return "wechat".equalsIgnoreCase(payType)
                ? pluginConfig.getMessage("payment.wechat-name", "&a微信支付&r")
                : pluginConfig.getMessage("payment.alipay-name", "&9支付宝支付&r");
    }

    @Override
    public void onDisable() {
        // stopping is set before teardown, so an async build still in progress closes its bundle
        // instead of activating.
        stopping = true;
        closeRuntime();
    }

    /**
     * Carries the components built on the async thread to activate in one unit, so they are
     * published together or not at all.
     */
    private static final class RuntimeBundle {
        private final OrderStore storage;
        private final XPayApiClient api;
        private final DeliveryCoordinator delivery;
        private final OrderPoller poller;
        private final QrMapBuilder mapBuilder;
        private final QrMapManager qrSessions;
        private final McXPayApiImpl extensionApi;

        private RuntimeBundle(OrderStore storage, XPayApiClient api,
                              DeliveryCoordinator delivery, OrderPoller poller,
                              QrMapBuilder mapBuilder, QrMapManager qrSessions,
                              McXPayApiImpl extensionApi) {
            this.storage = storage;
            this.api = api;
            this.delivery = delivery;
            this.poller = poller;
            this.mapBuilder = mapBuilder;
            this.qrSessions = qrSessions;
            this.extensionApi = extensionApi;
        }

        /**
         * Releases only the API client and storage, the two members here that hold open
         * connections before activation.
         */
        private void close() {
            api.close();
            storage.close();
        }
    }
}
