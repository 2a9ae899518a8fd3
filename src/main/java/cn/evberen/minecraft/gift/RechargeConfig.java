package cn.evberen.minecraft.gift;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import cn.evberen.minecraft.mapitem.MaterialUtils;
import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public final class RechargeConfig {
    private static final Pattern SERVER_ID_PATTERN= Pattern.compile("[A-Za-z0-9._-]{1,64}");
    private static final Charset UTF8= Charset.forName("UTF-8");
    private static final String BASE_URL= "https://pay.payment-gateway.example";
    private static final int CONNECT_TIMEOUT_MILLIS= 10000;
    private static final int READ_TIMEOUT_MILLIS= 15000;
    private static final int MIN_TOKEN_BYTES= 32;
    private static final String QR_EXITED_MESSAGE= "%prefix%&e已退出二维码显示，原手持物品已恢复。";
    private static final String NO_PAYMENT_METHOD_MESSAGE= "当前支付方式暂不可用，请联系服务器管理员";
    private static final String SERVICE_UNAVAILABLE_MESSAGE= "支付服务暂不可用，请稍后重试";

    private final String serverId;
    private final String apiToken;
    private final String baseUrl;
    private final int checkInterval;
    private final int orderValidSeconds;
    private final int maxPendingOrdersPerPlayer;
    private final BigDecimal minimumAmount;
    private final BigDecimal maximumAmount;
    private final List<String> rewardCommands;
    private final Map<String, Gift> gifts;
    private final Map<String, CumulativeReward> cumulativeRewards;
    private final List<FixedAmount> fixedAmounts;
    private final Map<String, String> menuTitles;
    private final Map<String, Boolean> menuEnabled;
    private final Map<String, String> messages;
    private final boolean autoTimeSync;
    private final boolean debug;
    private final boolean storeEnabled;
    private final boolean promotionEnabled;
    private final boolean customRechargeEnabled;
    private final String storeTitle;
    private final String storeDescription;
    private final String currencyName;
    private final String storageType;
    private final String mysqlUrl;
    private final String mysqlUsername;
    private final String mysqlPassword;

    private RechargeConfig(
            String serverId,
            String apiToken,
            String baseUrl,
            int checkInterval,
            int orderValidSeconds,
            int maxPendingOrdersPerPlayer,
            BigDecimal minimumAmount,
            BigDecimal maximumAmount,
            List<String> rewardCommands,
            Map<String, Gift> gifts,
            Map<String, CumulativeReward> cumulativeRewards,
            List<FixedAmount> fixedAmounts,
            Map<String, String> menuTitles,
            Map<String, Boolean> menuEnabled,
            Map<String, String> messages,
            boolean autoTimeSync,
            boolean debug,
            boolean storeEnabled,
            boolean promotionEnabled,
            boolean customRechargeEnabled,
            String storeTitle,
            String storeDescription,
            String currencyName,
            String storageType,
            String mysqlUrl,
            String mysqlUsername,
            String mysqlPassword
    ) {
        this.serverId= serverId;
        this.apiToken= apiToken;
        this.baseUrl= baseUrl;
        this.checkInterval= checkInterval;
        this.orderValidSeconds= orderValidSeconds;
        this.maxPendingOrdersPerPlayer= maxPendingOrdersPerPlayer;
        this.minimumAmount= minimumAmount;
        this.maximumAmount= maximumAmount;
        this.rewardCommands= rewardCommands;
        this.gifts= gifts;
        this.cumulativeRewards= cumulativeRewards;
        this.fixedAmounts= fixedAmounts;
        this.menuTitles= menuTitles;
        this.menuEnabled= menuEnabled;
        this.messages= messages;
        this.autoTimeSync= autoTimeSync;
        this.debug= debug;
        this.storeEnabled= storeEnabled;
        this.promotionEnabled= promotionEnabled;
        this.customRechargeEnabled= customRechargeEnabled;
        this.storeTitle= storeTitle;
        this.storeDescription= storeDescription;
        this.currencyName= currencyName;
        this.storageType= storageType;
        this.mysqlUrl= mysqlUrl;
        this.mysqlUsername= mysqlUsername;
        this.mysqlPassword= mysqlPassword;
    }

    public static RechargeConfig load(FileConfiguration configuration) {
        return loadWithMessages(configuration, null);
    }

    public static RechargeConfig loadWithMessages(FileConfiguration configuration, FileConfiguration messagesFile) {
        String serverId= requireString(configuration, "server-id");
        if (isPlaceholderServerId(serverId)) {
            throw new IllegalArgumentException("尚未配置实例：请在商户后台“服务器令牌”页面新增服务器，并将实例 server-id 粘贴到 config.yml");
        }
        if (!SERVER_ID_PATTERN.matcher(serverId).matches()) {
            throw new IllegalArgumentException("server-id 只能包含字母、数字、点、下划线和短横线，长度为 1 到 64 个字符");
        }
        String apiToken= requireString(configuration, "token");
        if (isPlaceholderToken(apiToken) || apiToken.getBytes(UTF8).length < MIN_TOKEN_BYTES) {
            throw new IllegalArgumentException("尚未配置实例令牌：请将商户后台生成的 token 完整粘贴到 config.yml（至少 32 字节）");
        }

        String baseUrl= configuration.getString("api.base-url", BASE_URL).trim();
        int checkInterval= requirePositive(configuration.getInt("check-interval", 2), "check-interval");
        int orderValidSeconds= configuration.getInt("order-valid-seconds", 300);
        if (orderValidSeconds < 60 || orderValidSeconds > 3600) {
            throw new IllegalArgumentException("order-valid-seconds 必须在 60 到 3600 之间");
        }
        int maxPendingOrdersPerPlayer= configuration.getInt("max-pending-orders-per-player", 3);
        if (maxPendingOrdersPerPlayer < 1 || maxPendingOrdersPerPlayer > 100) {
            throw new IllegalArgumentException("max-pending-orders-per-player 必须在 1 到 100 之间");
        }
        BigDecimal minimumAmount= parseAmount(configuration.getString("amount.minimum", "1.00"), "amount.minimum");
        BigDecimal maximumAmount= parseAmount(configuration.getString("amount.maximum", "10000.00"), "amount.maximum");
        if (minimumAmount.compareTo(maximumAmount) > 0) {
            throw new IllegalArgumentException("amount.minimum 不能大于 amount.maximum");
        }

        List<String> rewardCommands= new ArrayList<String>();
        for (String command : configuration.getStringList("reward.commands")) {
            if (command != null && !command.trim().isEmpty()) {
                rewardCommands.add(command.trim());
            }
        }
        if (rewardCommands.isEmpty()) {
            throw new IllegalArgumentException("reward.commands 至少需要配置一条指令");
        }
        Map<String, Gift> gifts= loadGifts(configuration);
        for (Gift gift : gifts.values()) {
            if (gift.getPrice().compareTo(minimumAmount) < 0 || gift.getPrice().compareTo(maximumAmount) > 0) {
                throw new IllegalArgumentException("gifts." + gift.getId() + ".price 超出 amount.minimum/maximum 金额范围");
            }
        }
        Map<String, CumulativeReward> cumulativeRewards= loadCumulativeRewards(configuration);
        List<FixedAmount> fixedAmounts= loadFixedAmounts(configuration, minimumAmount, maximumAmount);
        Map<String, String> menuTitles= loadMenuTitles(configuration);
        Map<String, Boolean> menuEnabled= loadMenuEnabled(configuration);
        boolean autoTimeSync= configuration.getBoolean("security.auto-time-sync", true);
        boolean debug= configuration.getBoolean("debug", false);
        boolean storeEnabled= configuration.getBoolean("store.enabled", true);
        boolean promotionEnabled= configuration.getBoolean("promotion.enabled", false);
        boolean customRechargeEnabled= configuration.getBoolean("store.custom-recharge-enabled", true);
        String storeTitle= requireText(configuration.getString("store.title"), "Minecraft 服务器商城", 64, "store.title");
        String storeDescription= requireText(configuration.getString("store.description"), "在线购买礼包与自定义充值，付款后自动发货。", 255, "store.description");
        String currencyName= requireText(configuration.getString("store.currency-name"), "点券", 32, "store.currency-name");
        String storageType= configuration.getString("storage.type", "sqlite").trim().toLowerCase(Locale.ROOT);
        if (!"sqlite".equals(storageType) && !"mysql".equals(storageType)) {
            throw new IllegalArgumentException("storage.type 仅支持 sqlite 或 mysql");
        }
        String mysqlUrl= "";
        String mysqlUsername= "";
        String mysqlPassword= "";
        if ("mysql".equals(storageType)) {
            mysqlUrl= requireString(configuration, "storage.mysql.url");
            mysqlUsername= requireString(configuration, "storage.mysql.username");
            mysqlPassword= requireString(configuration, "storage.mysql.password");
            if (!mysqlUrl.startsWith("jdbc:mysql://")) {
                throw new IllegalArgumentException("storage.mysql.url 必须以 jdbc:mysql:// 开头");
            }
        }

        return new RechargeConfig(
                serverId, apiToken, baseUrl, checkInterval, orderValidSeconds, maxPendingOrdersPerPlayer,
                minimumAmount, maximumAmount, Collections.unmodifiableList(rewardCommands),
                Collections.unmodifiableMap(gifts), Collections.unmodifiableMap(cumulativeRewards),
                Collections.unmodifiableList(fixedAmounts), Collections.unmodifiableMap(menuTitles),
                Collections.unmodifiableMap(menuEnabled), Collections.unmodifiableMap(loadMessages(messagesFile)),
                autoTimeSync, debug, storeEnabled, promotionEnabled, customRechargeEnabled, storeTitle, storeDescription,
                currencyName, storageType, mysqlUrl, mysqlUsername, mysqlPassword);
    }

    private static Map<String, String> loadMessages(FileConfiguration messagesFile) {
        Map<String, String> messages= new LinkedHashMap<String, String>();
        if (messagesFile != null) {
            for (Map.Entry<String, Object> entry : messagesFile.getValues(true).entrySet()) {
                if (entry.getValue() instanceof String) {
                    messages.put(entry.getKey(), (String) entry.getValue());
                }
            }
        }
        overrideMessage(messages, "command.receive-usage", "&c用法: /mcxpay receive [订单号]", "&c用法: /mcxpay receive");
        overrideMessage(messages, "help.menu", "&e/mcxpay menu&7 - 打开充值中心箱子菜单", "&e/mcxpay menu [玩家]&7 - 打开充值中心箱子菜单");
        overrideMessage(messages, "help.store", "&e/mcxpay store&7 - 获取服务器商品网站链接", "&e/mcxpay store [玩家]&7 - 获取服务器商品网站链接");
        overrideMessage(messages, "help.recharge", "&e/mcxpay recharge&7 - 打开固定金额充值菜单", "&e/mcxpay recharge [玩家]&7 - 打开固定金额充值菜单");
        overrideMessage(messages, "help.rewards", "&e/mcxpay rewards&7 - 查看累计充值礼包", "&e/mcxpay rewards [玩家]&7 - 查看累计充值礼包");
        overrideMessage(messages, "help.claim", "&e/mcxpay claim <礼包ID>&7 - 领取累计充值礼包", "&e/mcxpay claim <礼包ID> [玩家]&7 - 领取累计充值礼包");
        overrideMessage(messages, "help.gifts", "&e/mcxpay gifts&7 - 查看礼包", "&e/mcxpay gifts [玩家]&7 - 查看礼包");
        overrideMessage(messages, "help.buy", "&e/mcxpay buy <礼包ID> <alipay|wechat>&7 - 购买礼包", "&e/mcxpay buy <礼包ID> <alipay|wechat> [玩家]&7 - 购买礼包");
        overrideMessage(messages, "help.alipay", "&e/mcxpay alipay 金额&7 - 支付宝充值", "&e/mcxpay alipay 金额 [玩家]&7 - 支付宝充值");
        overrideMessage(messages, "help.wechat", "&e/mcxpay wechat 金额&7 - 微信充值", "&e/mcxpay wechat 金额 [玩家]&7 - 微信充值");
        overrideMessage(messages, "help.query", "&e/mcxpay query&7 - 查询未完成订单", "&e/mcxpay query [玩家]&7 - 查询未完成订单");
        overrideMessage(messages, "help.receive", "&e/mcxpay receive [订单号]&7 - 手动收取已付款订单", "&e/mcxpay receive [玩家]&7 - 领取全部已付款未发货订单");
        overrideMessage(messages, "qr.exited",
                "%prefix%&e已退出二维码显示，原手持物品已恢复。未付款过期后不会再提示处理失败。",
                QR_EXITED_MESSAGE);
        overrideMessage(messages, "qr.exited",
                "%prefix%&e已退出二维码显示，原手持物品已恢复。订单仍可继续支付。",
                QR_EXITED_MESSAGE);
        addErrorMessages(messages);
        addReceiveMessages(messages);
        return messages;
    }

    private static void addErrorMessages(Map<String, String> messages) {
        overrideMessage(messages, "error.payment-disabled",
                "该支付方式尚未启用；如使用个人监听，请在客户后台保存对应的个人收款二维码",
                NO_PAYMENT_METHOD_MESSAGE);
        overrideMessage(messages, "error.listener-offline",
                "个人收款监听设备不在线，请启动监听 App 并等待心跳恢复",
                NO_PAYMENT_METHOD_MESSAGE);
        overrideMessage(messages, "error.request", "%prefix%&c请求失败: %reason%%request_id%",
                "%prefix%&c%reason%");
        overrideMessage(messages, "error.alipay-rejected", "支付宝拒绝创建订单: %detail%",
                SERVICE_UNAVAILABLE_MESSAGE);
        overrideMessage(messages, "error.alipay-config", "支付宝收款配置无效: %detail%",
                NO_PAYMENT_METHOD_MESSAGE);
        overrideMessage(messages, "error.wechat-rejected", "微信支付接口拒绝创建订单: %detail%",
                SERVICE_UNAVAILABLE_MESSAGE);
        overrideMessage(messages, "error.temporary", "支付服务暂不可用 (%code%)",
                SERVICE_UNAVAILABLE_MESSAGE);
    }

    private static void addReceiveMessages(Map<String, String> messages) {
        overrideMessage(messages, "receive.submitted-many",
                "%prefix%&a已提交 %count% 个订单进行安全补发，请稍候。",
                "%prefix%&a正在补发 %count% 个订单，请稍候。");
        overrideMessage(messages, "cumulative.unknown",
                "%prefix%&c该礼包曾在执行中断，需要管理员核对，系统不会自动重复发奖。",
                "%prefix%&c礼包领取状态异常，请联系管理员处理。");
        overrideMessage(messages, "cumulative.failed-retry",
                "%prefix%&c礼包指令尚未执行，领取失败，可以稍后重试。",
                "%prefix%&c礼包领取失败，请稍后重试。");
        overrideMessage(messages, "cumulative.partial-failed",
                "%prefix%&c礼包只执行了一部分，已停止自动重试，请联系管理员核对。",
                "%prefix%&c礼包发放未完成，请联系管理员处理。");
    }

    // Replaces a message only while it still holds the old default text.
    private static void overrideMessage(Map<String, String> messages, String key, String previousDefault,
            String currentDefault) {
        if (previousDefault.equals(messages.get(key))) {
            messages.put(key, currentDefault);
        }
    }

    private static Map<String, Gift> loadGifts(FileConfiguration configuration) {
        Map<String, Gift> gifts= new LinkedHashMap<String, Gift>();
        ConfigurationSection section= configuration.getConfigurationSection("gifts");
        if (section == null) {
            return gifts;
        }
        loadGiftSection(section, "", gifts);
        boolean[] usedSlots= new boolean[45];
        for (Gift gift : gifts.values()) {
            int slot= gift.getSlot();
            if (slot >= 0 && usedSlots[slot]) {
                throw new IllegalArgumentException("gifts.*.slot " + slot + " 被重复使用");
            }
            if (slot >= 0) {
                usedSlots[slot]= true;
            }
        }
        return gifts;
    }

    private static Map<String, CumulativeReward> loadCumulativeRewards(FileConfiguration configuration) {
        Map<String, CumulativeReward> result= new LinkedHashMap<String, CumulativeReward>();
        ConfigurationSection section= configuration.getConfigurationSection("cumulative-rewards");
        if (section == null) {
            return result;
        }
        List<CumulativeReward> rewards= new ArrayList<CumulativeReward>();
        int defaultOrder= 0;
        for (String id : section.getKeys(false)) {
            validateGiftId(id);
            ConfigurationSection item= section.getConfigurationSection(id);
            String path= "cumulative-rewards." + id;
            if (item == null) {
                throw new IllegalArgumentException(path + " 必须是一个配置段");
            }
            String name= ChatColor.translateAlternateColorCodes('&', requireSectionString(item, "name", path + ".name"));
            BigDecimal required= parseAmount(item.getString("required-total"), path + ".required-total");
            List<CommandEntry> commands= new ArrayList<CommandEntry>();
            for (Map<?, ?> commandMap : item.getMapList("commands")) {
                Object command= commandMap.get("command");
                if (command == null) {
                    throw new IllegalArgumentException(path + ".commands 缺少 command 指令内容");
                }
                Object executor= commandMap.get("executor");
                commands.add(new CommandEntry(CommandRunner.parse(executor == null ? null : executor.toString()),
                        command.toString()));
            }
            if (commands.isEmpty()) {
                throw new IllegalArgumentException(path + ".commands 至少需要配置一条指令");
            }
            String material= parseMaterial(item.getString("menu-material", "AUTO"), path + ".menu-material", true);
            int order= item.getInt("menu-order", defaultOrder++ * 10);
            List<String> lore= validateLines(item.getStringList("menu-lore"), path + ".menu-lore");
            rewards.add(new CumulativeReward(id, name, required, Collections.unmodifiableList(commands),
                    material, order, Collections.unmodifiableList(lore)));
        }
        Collections.sort(rewards, new Comparator<CumulativeReward>() {
            public int compare(CumulativeReward left, CumulativeReward right) {
                int orderCompare= Integer.compare(left.getMenuOrder(), right.getMenuOrder());
                return orderCompare == 0 ? left.getId().compareToIgnoreCase(right.getId()) : orderCompare;
            }
        });
        for (CumulativeReward reward : rewards) {
            result.put(reward.getId().toLowerCase(Locale.ROOT), reward);
        }
        return result;
    }

    private static List<FixedAmount> loadFixedAmounts(
            FileConfiguration configuration,
            BigDecimal minimumAmount,
            BigDecimal maximumAmount
    ) {
        List<?> rawAmounts= configuration.getList("menu.fixed-amounts");
        if (rawAmounts == null || rawAmounts.isEmpty()) {
            rawAmounts= Arrays.asList("1", "6", "18", "30", "68", "198", "328", "648", "898", "1298");
        }
        if (rawAmounts.size() > 45) {
            throw new IllegalArgumentException("menu.fixed-amounts 最多只能配置 45 个金额");
        }
        List<FixedAmount> result= new ArrayList<FixedAmount>();
        boolean[] usedSlots= new boolean[45];
        int defaultOrder= 0;
        for (Object value : rawAmounts) {
            Object amountValue= value;
            String name= null;
            String material= "EMERALD";
            int order= defaultOrder++ * 10;
            int slot= -1;
            List<String> lore= new ArrayList<String>();
            if (value instanceof Map<?, ?>) {
                Map<?, ?> item= (Map<?, ?>) value;
                amountValue= item.get("amount");
                if (item.get("name") != null) {
                    name= item.get("name").toString();
                }
                if (item.get("material") != null) {
                    material= item.get("material").toString();
                }
                if (item.get("order") != null) {
                    try {
                        order= Integer.parseInt(item.get("order").toString());
                    } catch (NumberFormatException exception) {
                        throw new IllegalArgumentException("menu.fixed-amounts.order 必须是整数");
                    }
                }
                if (item.get("slot") != null) {
                    try {
                        slot= Integer.parseInt(item.get("slot").toString());
                    } catch (NumberFormatException exception) {
                        throw new IllegalArgumentException("menu.fixed-amounts.slot 必须是 0 到 44 之间的整数");
                    }
                    if (slot < 0 || slot > 44) {
                        throw new IllegalArgumentException("menu.fixed-amounts.slot 必须在 0 到 44 之间");
                    }
                }
                Object configuredLore= item.get("lore");
                if (configuredLore instanceof List<?>) {
                    for (Object line : (List<?>) configuredLore) {
                        if (line != null) {
                            lore.add(line.toString());
                        }
                    }
                }
            }
            if (amountValue == null) {
                throw new IllegalArgumentException("menu.fixed-amounts 缺少 amount");
            }
            BigDecimal amount= parseAmount(amountValue.toString(), "menu.fixed-amounts.amount");
            if (amount.compareTo(minimumAmount) < 0 || amount.compareTo(maximumAmount) > 0) {
                throw new IllegalArgumentException("menu.fixed-amounts 中的金额超出 amount.minimum/maximum 范围");
            }
            // Repeated amounts are skipped silently.
            boolean duplicate= false;
            for (FixedAmount existing : result) {
                if (existing.getAmount().compareTo(amount) == 0) {
                    duplicate= true;
                }
            }
            if (!duplicate) {
                if (slot >= 0 && usedSlots[slot]) {
                    throw new IllegalArgumentException("menu.fixed-amounts.slot " + slot + " 被重复使用");
                }
                if (name == null || name.trim().isEmpty()) {
                    name= "&a充值 " + amount.toPlainString() + " 元";
                }
                material= parseMaterial(material, "menu.fixed-amounts.material", false);
                lore= validateLines(lore, "menu.fixed-amounts.lore");
                if (lore.isEmpty()) {
                    lore.add("&7点击后选择支付方式");
                }
                if (slot >= 0) {
                    usedSlots[slot]= true;
                }
                result.add(new FixedAmount(amount, name, material, order, slot,
                        Collections.unmodifiableList(lore)));
            }
        }
        if (result.isEmpty()) {
            throw new IllegalArgumentException("menu.fixed-amounts 至少需要一个金额");
        }
        Collections.sort(result, new Comparator<FixedAmount>() {
            public int compare(FixedAmount left, FixedAmount right) {
                int orderCompare= Integer.compare(left.getOrder(), right.getOrder());
                return orderCompare == 0 ? left.getAmount().compareTo(right.getAmount()) : orderCompare;
            }
        });
        return result;
    }

    private static Map<String, String> loadMenuTitles(FileConfiguration configuration) {
        Map<String, String> defaults= new LinkedHashMap<String, String>();
        defaults.put("main", "&1McXPay &8| &9充值中心");
        defaults.put("fixed-amounts", "&1McXPay &8| &e固定金额充值");
        defaults.put("recharge-payment", "&1McXPay &8| &f选择支付方式");
        defaults.put("gifts", "&1McXPay &8| &6充值礼包");
        defaults.put("gift-payment", "&1McXPay &8| &f选择支付方式");
        defaults.put("cumulative-rewards", "&1McXPay &8| &6累计充值礼包");
        Map<String, String> titles= new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> entry : defaults.entrySet()) {
            String path= "menu.titles." + entry.getKey();
            String title= requireText(configuration.getString(path), entry.getValue(), 128, path);
            String visible= ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', title));
            if (visible == null || visible.trim().isEmpty()) {
                throw new IllegalArgumentException(path + " 必须至少包含一个可见字符");
            }
            titles.put(entry.getKey(), title);
        }
        return titles;
    }

    private static Map<String, Boolean> loadMenuEnabled(FileConfiguration configuration) {
        Map<String, Boolean> values= new LinkedHashMap<String, Boolean>();
        values.put("fixed-amounts", configuration.getBoolean("menu.enabled.fixed-amounts", true));
        values.put("custom-recharge", configuration.getBoolean("menu.enabled.custom-recharge", true));
        values.put("gifts", configuration.getBoolean("menu.enabled.gifts", true));
        values.put("cumulative-rewards", configuration.getBoolean("menu.enabled.cumulative-rewards", true));
        values.put("store", configuration.getBoolean("menu.enabled.store", true));
        return values;
    }

    private static String parseMaterial(String rawMaterial, String path, boolean allowAuto) {
        String material= rawMaterial == null ? "" : rawMaterial.trim().toUpperCase(Locale.ENGLISH);
        if (allowAuto && "AUTO".equals(material)) {
            return material;
        }
        if (material.isEmpty() || MaterialUtils.findMaterial(material) == null) {
            throw new IllegalArgumentException(path + " 不是当前服务端支持的物品材质");
        }
        return material;
    }

    private static List<String> validateLines(List<String> lines, String path) {
        List<String> result= new ArrayList<String>();
        for (String line : lines) {
            if (line == null) {
                continue;
            }
            if (line.indexOf('\r') >= 0 || line.indexOf('\n') >= 0 || line.indexOf('\u0000') >= 0) {
                throw new IllegalArgumentException(path + " 不能包含控制字符");
            }
            if (line.length() > 160) {
                throw new IllegalArgumentException(path + " 单行最多 160 个字符");
            }
            result.add(line);
        }
        return result;
    }

    // Sections without name, price or commands are treated as groups and searched recursively.
    private static void loadGiftSection(
            ConfigurationSection section,
            String prefix,
            Map<String, Gift> gifts
    ) {
        for (String key : section.getKeys(false)) {
            ConfigurationSection item= section.getConfigurationSection(key);
            String fullId= prefix.isEmpty() ? key : prefix + "." + key;
            String path= "gifts." + fullId;
            if (item == null) {
                throw new IllegalArgumentException(path + " 必须是一个配置段");
            }
            boolean isGift= item.contains("name") || item.contains("price") || item.contains("commands");
            if (!isGift) {
                loadGiftSection(item, fullId, gifts);
                continue;
            }
            validateGiftId(fullId);
            String name= ChatColor.translateAlternateColorCodes('&', requireSectionString(item, "name", path + ".name"));
            List<String> description= new ArrayList<String>();
            Object rawDescription= item.get("description");
            if (rawDescription instanceof List<?>) {
                for (Object line : (List<?>) rawDescription) {
                    if (line != null) {
                        description.add(line.toString());
                    }
                }
            } else if (rawDescription != null && !rawDescription.toString().trim().isEmpty()) {
                description.add(rawDescription.toString());
            }
            description= validateLines(description, path + ".description");
            if (description.size() > 10) {
                throw new IllegalArgumentException(path + ".description 最多只能配置 10 行");
            }
            int descriptionLength= 0;
            for (String line : description) {
                descriptionLength+= line.length() + 1;
            }
            if (descriptionLength > 1000) {
                throw new IllegalArgumentException(path + ".description 总长度不能超过 1000 个字符");
            }
            BigDecimal price= parseAmount(item.getString("price"), path + ".price");
            int fallbackPurchaseLimit= item.getInt("purchase-limit", -1);
            int purchaseLimit= readPlayerPurchaseLimit(item, "player-purchase-limit",
                    path + ".player-purchase-limit", fallbackPurchaseLimit);
            int slot= -1;
            if (item.contains("slot")) {
                Object rawSlot= item.get("slot");
                try {
                    slot= Integer.parseInt(String.valueOf(rawSlot));
                } catch (NumberFormatException exception) {
                    throw new IllegalArgumentException(path + ".slot 必须是 0 到 44 之间的整数");
                }
                if (slot < 0 || slot > 44) {
                    throw new IllegalArgumentException(path + ".slot 必须在 0 到 44 之间");
                }
            }
            List<CommandEntry> commands= new ArrayList<CommandEntry>();
            for (Map<?, ?> commandMap : item.getMapList("commands")) {
                Object executor= commandMap.get("executor");
                Object command= commandMap.get("command");
                if (command == null) {
                    throw new IllegalArgumentException(path + ".commands 缺少 command 指令内容");
                }
                commands.add(new CommandEntry(CommandRunner.parse(executor == null ? null : executor.toString()),
                        command.toString()));
            }
            if (commands.isEmpty()) {
                throw new IllegalArgumentException(path + ".commands 至少需要配置一条指令");
            }
            gifts.put(fullId.toLowerCase(Locale.ROOT),
                    new Gift(fullId, name, Collections.unmodifiableList(description), price,
                            purchaseLimit, slot, Collections.unmodifiableList(commands)));
        }
    }

    private static int readPlayerPurchaseLimit(
            ConfigurationSection section,
            String key,
            String path,
            int fallback
    ) {
        int value= section.getInt(key, fallback);
        if (value != -1 && value < 1) {
            throw new IllegalArgumentException(path + " 必须为 -1 或正整数");
        }
        return value;
    }

    private static void validateGiftId(String giftId) {
        if (giftId == null || giftId.isEmpty() || !giftId.equals(giftId.trim())
                || giftId.codePointCount(0, giftId.length()) > 64) {
            throw new IllegalArgumentException("礼包 ID 必须为 1 到 64 个字符，且首尾不能有空格");
        }
        for (int index= 0; index < giftId.length();) {
            int codePoint= giftId.codePointAt(index);
            if (Character.isISOControl(codePoint)) {
                throw new IllegalArgumentException("礼包 ID 不能包含控制字符");
            }
            index+= Character.charCount(codePoint);
        }
    }

    private static String requireString(FileConfiguration configuration, String path) {
        String value= configuration.getString(path);
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(path + " 为必填项");
        }
        return value.trim();
    }

    private static String requireSectionString(ConfigurationSection section, String path, String fullPath) {
        String value= section.getString(path);
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(fullPath + " 为必填项");
        }
        return value.trim();
    }

    private static String requireText(String value, String fallback, int maximumLength, String path) {
        String text= value == null || value.trim().isEmpty() ? fallback : value.trim();
        if (text.length() > maximumLength || text.indexOf('\r') >= 0 || text.indexOf('\n') >= 0) {
            throw new IllegalArgumentException(path + " 长度或格式不正确");
        }
        return text;
    }

    private static boolean isPlaceholderToken(String token) {
        String value= token.toLowerCase(Locale.ROOT);
        return "xxxxx".equals(value) || "change-me".equals(value) || value.startsWith("change-");
    }

    private static boolean isPlaceholderServerId(String serverId) {
        String value= serverId == null ? "" : serverId.trim().toLowerCase(Locale.ROOT);
        return value.isEmpty() || value.contains("请粘贴") || value.contains("paste");
    }

    private static int requirePositive(int value, String path) {
        if (value <= 0) {
            throw new IllegalArgumentException(path + " 必须为正数");
        }
        return value;
    }

    private static BigDecimal parseAmount(String value, String path) {
        try {
            BigDecimal amount= new BigDecimal(value);
            if (amount.signum() <= 0 || amount.scale() > 2 || amount.precision() - amount.scale() > 16) {
                throw new NumberFormatException();
            }
            return amount;
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException(path + " 必须为正数，并且最多保留两位小数");
        }
    }

    public String getServerId() {
        return serverId;
    }

    public String getApiToken() {
        return apiToken;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public int getConnectTimeoutMillis() {
        return CONNECT_TIMEOUT_MILLIS;
    }

    public int getReadTimeoutMillis() {
        return READ_TIMEOUT_MILLIS;
    }

    public int getCheckInterval() {
        return checkInterval;
    }

    public int getOrderValidSeconds() {
        return orderValidSeconds;
    }

    public int getMaxPendingOrdersPerPlayer() {
        return maxPendingOrdersPerPlayer;
    }

    public BigDecimal getMinimumAmount() {
        return minimumAmount;
    }

    public BigDecimal getMaximumAmount() {
        return maximumAmount;
    }

    public List<String> getRewardCommands() {
        return rewardCommands;
    }

    public Map<String, Gift> getGifts() {
        return gifts;
    }

    public Map<String, CumulativeReward> getCumulativeRewards() {
        return cumulativeRewards;
    }

    public List<FixedAmount> getFixedAmounts() {
        return fixedAmounts;
    }

    public boolean isMenuEnabled(String key) {
        Boolean enabled= menuEnabled.get(key);
        return enabled == null || enabled.booleanValue();
    }

    public List<BigDecimal> getFixedAmountValues() {
        List<BigDecimal> amounts= new ArrayList<BigDecimal>();
        for (FixedAmount amount : fixedAmounts) {
            amounts.add(amount.getAmount());
        }
        return Collections.unmodifiableList(amounts);
    }

    public String getMenuTitle(String key, String... replacements) {
        String template= menuTitles.get(key);
        if (template == null) {
            throw new IllegalArgumentException("未知的菜单标题配置: " + key);
        }
        if (replacements != null) {
            if (replacements.length % 2 != 0) {
                throw new IllegalArgumentException("菜单标题占位符必须成对提供");
            }
            for (int index= 0; index < replacements.length; index+= 2) {
                String replacement= replacements[index + 1] == null ? "" : replacements[index + 1];
                template= template.replace(replacements[index], replacement);
            }
        }
        String title= ChatColor.translateAlternateColorCodes('&', template);
        // Inventory titles are cut to 32 chars without splitting a surrogate pair or a colour code.
        if (title.length() > 32) {
            int end= 32;
            if (Character.isHighSurrogate(title.charAt(end - 1))) {
                end--;
            }
            title= title.substring(0, end);
            if (title.endsWith(String.valueOf('\u00A7'))) {
                title= title.substring(0, title.length() - 1);
            }
        }
        return title;
    }

    public boolean isStoreEnabled() {
        return storeEnabled;
    }

    public boolean isPromotionEnabled() {
        return promotionEnabled;
    }

    public boolean isCustomRechargeEnabled() {
        return customRechargeEnabled;
    }

    public String getStoreTitle() {
        return storeTitle;
    }

    public String getStoreDescription() {
        return storeDescription;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public String getStorageType() {
        return storageType;
    }

    public String getMysqlUrl() {
        return mysqlUrl;
    }

    public String getMysqlUsername() {
        return mysqlUsername;
    }

    public String getMysqlPassword() {
        return mysqlPassword;
    }

    public boolean isAutoTimeSync() {
        return autoTimeSync;
    }

    public boolean isDebug() {
        return debug;
    }

    public Gift findGift(String giftId) {
        if (giftId == null) {
            return null;
        }
        return gifts.get(giftId.toLowerCase(Locale.ROOT));
    }

    public CumulativeReward findCumulativeReward(String rewardId) {
        return rewardId == null ? null : cumulativeRewards.get(rewardId.toLowerCase(Locale.ROOT));
    }

    public String getMessage(String key, String fallback, String... replacements) {
        String value= messages.containsKey(key) ? messages.get(key) : fallback;
        value= value.replace("%prefix%", messages.containsKey("prefix") ? messages.get("prefix") : "&6[McXPay]&r ");
        for (int index= 0; index + 1 < replacements.length; index+= 2) {
            value= value.replace(replacements[index], replacements[index + 1] == null ? "" : replacements[index + 1]);
        }
        return ChatColor.translateAlternateColorCodes('&', value);
    }
}
