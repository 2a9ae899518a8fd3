/*
 * Turns the /mcxpay command and a set of chest menus into recharge orders, gift purchases, reward
 * claims and admin actions. onCommand checks admin subcommands first, then the use permission,
 * then works out which online player the command acts for, and finally routes to a menu, a chat
 * reply or order creation. Each open menu is stored in menuStates under the player's UUID, and the
 * click, drag and close listeners act only on views that match that state through its MenuHolder
 * identity. Orders flow through create: the creating set and the pending-order limiter are
 * reserved, the API call is made, the response is verified and stored, and then a QR map is built.
 * Work that comes back from asynchronous tasks or API callbacks reaches players through runSync or
 * tell.
 */
package cn.evberen.minecraft.command;

import cn.fennovo.api.Order;
import cn.fennovo.api.PresentationMode;
import cn.fennovo.api.SignedOrder;
import cn.evberen.minecraft.api.ApiCallback;
import cn.evberen.minecraft.api.ApiException;
import cn.evberen.minecraft.api.McXPayApiImpl;
import cn.evberen.minecraft.api.XPayApiClient;
import cn.evberen.minecraft.gift.CommandEntry;
import cn.evberen.minecraft.gift.CumulativeReward;
import cn.evberen.minecraft.gift.FixedAmount;
import cn.evberen.minecraft.gift.Gift;
import cn.evberen.minecraft.gift.RechargeConfig;
import cn.evberen.minecraft.order.CreateOrderRequest;
import cn.evberen.minecraft.order.DeliveryHandler;
import cn.evberen.minecraft.order.OrderStatus;
import cn.evberen.minecraft.order.PurchaseLimiter;
import cn.evberen.minecraft.payment.DeliveryCoordinator;
import cn.evberen.minecraft.storage.OrderStore;
import cn.evberen.minecraft.storage.RechargeOperation;
import cn.evberen.minecraft.storage.RechargeRankEntry;
import cn.evberen.minecraft.storage.StorageException;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/** Handles /mcxpay and opens the in-server chest-menu payment centre. */
public final class XPayCommand implements CommandExecutor, TabCompleter, Listener {

  /**
   * Callback that the owner supplies to perform a configuration reload. onCommand calls it for
   * "/mcxpay reload" only after hasAdmin(sender, "reload") passes, and it passes the sender so the
   * handler can report back to whoever asked.
   */
  public interface ReloadHandler {
    void reload(CommandSender sender);
  }

  /**
   * Fixed encoding for the request JSON that create hashes, so the stored request hash does not
   * depend on the platform's default charset.
   */
  private static final Charset UTF8 = Charset.forName("UTF-8");
  private static final String PERMISSION_USE = "xpay.use";
  private static final String PERMISSION_PAY = "xpay.pay";
  private static final String PERMISSION_QUERY = "xpay.query";
  private static final String PERMISSION_RECEIVE = "xpay.receive";
  private static final String PERMISSION_ADMIN = "xpay.admin";
  private final JavaPlugin plugin;
  private final RechargeConfig config;
  private final XPayApiClient api;
  private final cn.evberen.minecraft.order.OrderPoller poller;
  private final cn.evberen.minecraft.map.QrMapBuilder qrMaps;
  private final OrderStore storage;
  private final PurchaseLimiter pendingOrderLimiter;
  private final DeliveryCoordinator delivery;
  private final McXPayApiImpl extensionApi;
  private final ReloadHandler reloadHandler;
  private final cn.evberen.minecraft.delivery.CumulativeRewardService cumulativeRewards;
  private final cn.evberen.minecraft.update.PluginUpdater updater;
  /**
   * UUIDs of players with an order creation in flight. Set.add returning false is the guard
   * against a second concurrent order. Entries are added on the server thread and removed from the
   * async gift task and from API callbacks, which is why a concurrent set is used.
   */
  private final Set<UUID> creating = Collections.newSetFromMap(new ConcurrentHashMap<>());
  /**
   * At most one menu state per player, because show() overwrites it. onMenuClose removes an entry
   * only when it still matches the closed view, so a menu opened in the meantime keeps its state.
   */
  private final Map<UUID, MenuState> menuStates = new ConcurrentHashMap<>();
  /** Payment channels last reported by the API; empty until a lookup succeeds. */
  private volatile Set<String> availablePaymentChannels = Collections.emptySet();

  /**
   * Stores the collaborators and builds the cumulative-reward service and updater from the config.
   * It then starts one asynchronous channel lookup, so tab completion and help can offer the
   * pay-type commands once the API answers.
   */
  public XPayCommand(
      JavaPlugin plugin,
      RechargeConfig config,
      XPayApiClient api,
      cn.evberen.minecraft.order.OrderPoller poller,
      cn.evberen.minecraft.map.QrMapBuilder qrMaps,
      OrderStore storage,
      PurchaseLimiter pendingOrderLimiter,
      DeliveryCoordinator delivery,
      McXPayApiImpl extensionApi,
      ReloadHandler reloadHandler) {
    this.plugin = plugin;
    this.config = config;
    this.api = api;
    this.poller = poller;
    this.qrMaps = qrMaps;
    this.storage = storage;
    this.pendingOrderLimiter = pendingOrderLimiter;
    this.delivery = delivery;
    this.extensionApi = extensionApi;
    this.reloadHandler = reloadHandler;
    this.cumulativeRewards =
        new cn.evberen.minecraft.delivery.CumulativeRewardService(plugin, config, storage);
    this.updater = new cn.evberen.minecraft.update.PluginUpdater(plugin, config.getBaseUrl());
    // Runs last, after every field is assigned, because its callback writes
    // availablePaymentChannels. If the lookup fails, the set stays empty and the alipay, wechat
    // and buy suggestions stay hidden until a payment menu reloads the channels.
    refreshPaymentChannels();
  }

  /**
   * Order of checks matters. Admin subcommands such as promotion, timesync, update, reload, rank
   * and total are matched before the "use" check, so an admin without use permission can still run
   * them. Every branch returns true, so Bukkit never prints the command's own usage text.
   */
  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    // Recognised only while promotion is enabled in the config. Otherwise the word falls through
    // to the general dispatch below and usually ends at help or at the unsupported pay-type
    // message.
    if (config.isPromotionEnabled() && args.length > 0 && ("promotion".equalsIgnoreCase(args[0]) || "推广".equals(args[0]))) {
      if (!hasAdmin(sender, "promotion")) {
        message(sender, "permission.admin", "%prefix%&c你没有管理推广绑定的权限。");
      } else {
        new cn.evberen.minecraft.promotion.PromotionCommand(plugin, api).execute(sender, args);
      }
      return true;
    }
    if (args.length > 0 && isTimeSyncCommand(args[0])) {
      if (!hasAdmin(sender, "timesync")) {
        message(sender, "permission.admin", "%prefix%&c你没有权限执行此命令。");
      } else {
        manageTimeSync(sender, args);
      }
      return true;
    }
    if (args.length == 1 && "update".equalsIgnoreCase(args[0])) {
      if (!hasAdmin(sender, "update")) {
        message(sender, "permission.admin", "%prefix%&c你没有权限执行此命令。");
      } else {
        updatePlugin(sender);
      }
      return true;
    }
    if (args.length == 1 && "reload".equalsIgnoreCase(args[0])) {
      if (!hasAdmin(sender, "reload")) {
        message(sender, "permission.admin", "%prefix%&c你没有权限执行此命令。");
      } else {
        reloadHandler.reload(sender);
      }
      return true;
    }
    if (args.length > 0 && isRankCommand(args[0])) {
      if (!has(sender, "rank")) {
        message(sender, "permission.rank", "%prefix%&c你没有查看充值排行的权限。");
      } else {
        showRechargeRanking(sender, args);
      }
      return true;
    }
    if (args.length > 0 && isTotalCommand(args[0])) {
      // The argument count decides which permission applies. "total <player>" (two args) is a
      // lookup that needs total.view. Three or more args are treated as an adjustment that needs
      // total.modify, and manageRechargeTotal then rejects any shape other than exactly four args.
      boolean adjustment = args.length > 2;
      if (adjustment && !hasAdmin(sender, "total.modify")) {
        message(sender, "permission.total-modify", "%prefix%&c你没有调整玩家累计充值的权限。");
      } else if (!adjustment && !hasAdmin(sender, "total.view")) {
        message(sender, "permission.total-view", "%prefix%&c你没有查询其他玩家累计充值的权限。");
      } else {
        manageRechargeTotal(sender, args);
      }
      return true;
    }
    // Everything below this point, including menus, payments, queries and claims, needs the use
    // permission on the sender.
    if (!has(sender, "use")) {
      message(sender, "permission.use", "%prefix%&c你没有使用 McXPay 的权限。");
      return true;
    }
    // A bare /mcxpay opens the main menu for a player. The console falls through to help because
    // it has no inventory to show.
    if (args.length == 0 && sender instanceof Player) {
      openMainMenu((Player) sender);
      return true;
    }
    if (args.length == 0 || "help".equalsIgnoreCase(args[0])) {
      help(sender);
      return true;
    }
    // actor is the player the command acts on. It starts as the sender and can be replaced by a
    // trailing player name for console or admin execution.
    Player actor = sender instanceof Player ? (Player) sender : null;
    // Number of words the subcommand takes before an optional target name, or -1 when it never
    // takes a target. Example: "buy" gives 3, so "buy vip alipay Steve" has one extra word, which
    // is read as the target.
    int targetlessCount = targetlessLength(args[0]);
    // The console must name an online target as the last word. With args
    // ["buy","vip","alipay","Steve"], actor becomes Steve and args is cut to
    // ["buy","vip","alipay"] before the normal dispatch.
    if (!(sender instanceof Player) && targetlessCount >= 0) {
      if (!hasAdmin(sender, "execute")) {
        message(sender, "permission.execute", "%prefix%&c你没有代玩家执行指令的权限。");
        return true;
      }
      if (args.length <= targetlessCount) {
        message(sender, "command.target-required", "&c控制台执行时请在指令末尾填写在线玩家名称。");
        return true;
      }
      actor = findOnlinePlayer(args[args.length - 1]);
      if (actor == null) {
        message(sender, "command.target-offline", "%prefix%&c目标玩家 %player% 不在线或不存在。", "%player%", args[args.length - 1]);
        return true;
      }
      args = Arrays.copyOf(args, args.length - 1);
    } else if (sender instanceof Player && targetlessCount >= 0 && args.length > targetlessCount && hasAdmin(sender, "execute")) {
      Player explicitTarget = findOnlinePlayer(args[args.length - 1]);
      if (explicitTarget != null) {
        actor = explicitTarget;
        args = Arrays.copyOf(args, args.length - 1);
      }
    }
    if (actor == null) {
      message(sender, "command.player-only", "&c该指令只能由游戏内玩家使用，或由控制台在末尾指定在线玩家。");
      return true;
    }
    // When the sender is not the actor, the sender has already passed admin.execute, so the
    // per-command pay, query, receive and cumulative checks on the actor are skipped below. Clicks
    // in any menu opened this way still check the actor's own permissions in onMenuClick.
    boolean adminExecution = sender != actor;
    if (adminExecution) {
      message(sender, "command.executing-for", "%prefix%&a正在为玩家 %player% 执行指令。", "%player%", actor.getName());
    }
    if ("menu".equalsIgnoreCase(args[0]) || "菜单".equals(args[0])) {
      openMainMenu(actor);
      return true;
    }
    if (isStoreCommand(args[0])) {
      // Both the store menu flag and the store feature must be on. sendStorefrontLink checks the
      // store flag again, so a direct call elsewhere is covered too.
      if (!config.isMenuEnabled("store") || !config.isStoreEnabled()) {
        message(actor, "menu.disabled", "%prefix%&c商城入口已被服务器管理员关闭。");
        return true;
      }
      sendStorefrontLink(actor);
      return true;
    }
    if ("recharge".equalsIgnoreCase(args[0]) || "充值".equals(args[0])) {
      if (!config.isMenuEnabled("fixed-amounts")) {
        message(actor, "menu.disabled", "%prefix%&c固定金额充值入口已被服务器管理员关闭。");
        return true;
      }
      if (!adminExecution && !has(actor, "pay")) {
        message(actor, "permission.pay", "%prefix%&c你没有创建充值订单的权限。");
        return true;
      }
      openFixedAmountMenu(actor);
      return true;
    }
    if (isCumulativeListCommand(args[0])) {
      if (!config.isMenuEnabled("cumulative-rewards")) {
        message(actor, "menu.disabled", "%prefix%&c累计充值礼包入口已被服务器管理员关闭。");
        return true;
      }
      if (!adminExecution && !has(actor, "cumulative")) {
        message(actor, "permission.cumulative", "%prefix%&c你没有查看累计充值礼包的权限。");
        return true;
      }
      openCumulativeMenu(actor, 0);
      return true;
    }
    if (isCumulativeClaimCommand(args[0])) {
      if (!config.isMenuEnabled("cumulative-rewards")) {
        message(actor, "menu.disabled", "%prefix%&c累计充值礼包入口已被服务器管理员关闭。");
        return true;
      }
      if (!adminExecution && !has(actor, "cumulative")) {
        message(actor, "permission.cumulative", "%prefix%&c你没有领取累计充值礼包的权限。");
        return true;
      }
      if (args.length < 2) {
        message(actor, "command.claim-usage", "&c用法：/mcxpay claim <礼包ID>");
        return true;
      }
      // The reward id is every word after the subcommand joined by single spaces, so ids that
      // contain spaces work. Example: "claim first reward" looks up "first reward".
      CumulativeReward reward = config.findCumulativeReward(joinArgs(args, 1, args.length));
      if (reward == null) {
        message(actor, "cumulative.not-found", "%prefix%&c不存在该累计充值礼包，请使用 /mcxpay rewards 查看。");
        return true;
      }
      cumulativeRewards.claimReward(actor, reward);
      return true;
    }
    if ("gifts".equalsIgnoreCase(args[0])) {
      if (!config.isMenuEnabled("gifts")) {
        message(actor, "menu.disabled", "%prefix%&c充值礼包入口已被服务器管理员关闭。");
        return true;
      }
      openGiftMenu(actor, 0);
      return true;
    }
    if ("buy".equalsIgnoreCase(args[0])) {
      if (!config.isMenuEnabled("gifts")) {
        message(actor, "menu.disabled", "%prefix%&c充值礼包入口已被服务器管理员关闭。");
        return true;
      }
      // Needs at least a gift id and a pay type. More words are allowed because the id between
      // them may contain spaces.
      if (args.length < 3) {
        message(actor, "command.buy-usage", "&c用法: /mcxpay buy <礼包ID> <alipay|wechat>");
        return true;
      }
      if (!adminExecution && !has(actor, "pay")) {
        message(actor, "permission.buy", "%prefix%&c你没有购买礼包的权限。");
        return true;
      }
      // The last word is the pay type, lowercased with the English locale so "WeChat" is accepted.
      // The words between are joined into the gift id: "buy starter pack wechat" gives the id
      // "starter pack" and the pay type "wechat".
      String payType = args[args.length - 1].toLowerCase(Locale.ENGLISH);
      Gift gift = config.findGift(joinArgs(args, 1, args.length - 1));
      if (gift == null) {
        message(actor, "gift.not-found", "%prefix%&c不存在该礼包，请使用 /mcxpay gifts 查看。");
      } else if (!isPayType(payType)) {
        message(actor, "payment.unsupported", "&c支付方式仅支持 alipay 或 wechat。");
      } else {
        createGift(actor, payType, gift);
      }
      return true;
    }
    if ("query".equalsIgnoreCase(args[0])) {
      if (!adminExecution && !has(actor, "query")) {
        message(actor, "permission.query", "%prefix%&c你没有查询充值订单的权限。");
        return true;
      }
      if (args.length != 1) {
        message(actor, "command.query-usage", "&c用法: /mcxpay query");
        return true;
      }
      query(actor);
      return true;
    }
    if ("receive".equalsIgnoreCase(args[0])) {
      if (!adminExecution && !has(actor, "receive")) {
        message(actor, "permission.receive", "%prefix%&c你没有手动收货的权限。");
        return true;
      }
      if (args.length != 1) {
        message(actor, "command.receive-usage", "&c用法: /mcxpay receive");
        return true;
      }
      receiveAll(actor);
      return true;
    }
    // Any remaining input must have the shape "<payType> <amount>". Every other shape, such as an
    // unknown single word, shows help instead.
    if (args.length != 2) {
      help(actor);
      return true;
    }
    if (!config.isMenuEnabled("custom-recharge")) {
      message(actor, "menu.disabled", "%prefix%&c自定义金额充值入口已被服务器管理员关闭。");
      return true;
    }
    if (!adminExecution && !has(actor, "pay")) {
      message(actor, "permission.pay", "%prefix%&c你没有创建充值订单的权限。");
      return true;
    }
    String payType = args[0].toLowerCase(Locale.ENGLISH);
    if (!isPayType(payType)) {
      message(actor, "payment.unsupported", "&c支付方式仅支持 alipay 或 wechat。");
      return true;
    }
    java.math.BigDecimal amount;
    try {
      // parseAmount reports bad input with an IllegalArgumentException. Its message is shown to
      // the player through the %error% placeholder.
      amount = cn.evberen.minecraft.codec.Money.parseAmount(args[1]);
    } catch (IllegalArgumentException ex) {
      message(actor, "amount.invalid", "&c%error%", "%error%", ex.getMessage());
      return true;
    }
    // Both bounds are inclusive. An amount exactly equal to the configured minimum or maximum is
    // accepted, and only values strictly outside the range are refused.
    if (amount.compareTo(config.getMinimumAmount()) < 0 || amount.compareTo(config.getMaximumAmount()) > 0) {
      message(actor, "amount.range", "&c金额范围: %minimum% - %maximum% 元",
          "%minimum%", cn.evberen.minecraft.codec.Money.formatAmount(config.getMinimumAmount()),
          "%maximum%", cn.evberen.minecraft.codec.Money.formatAmount(config.getMaximumAmount()));
      return true;
    }
    // A custom-amount order has no gift and no reservation, and it gets a fresh random id that
    // serves as the create-order request id and the pending-slot key.
    create(actor, payType, amount, null, false, null, UUID.randomUUID());
    return true;
  }

  /**
   * Suggestions follow the same permission and menu-flag gates as onCommand. Pay-type words and
   * "buy" depend on availablePaymentChannels, so they appear only after a channel lookup has
   * succeeded.
   */
  @Override
  public List<String> onTabComplete(
      CommandSender sender, Command command, String label, String[] args) {
    List<String> values = new ArrayList<>();
    if (args.length == 1) {
      if (has(sender, "use")) {
        values.add("menu");
        if (config.isMenuEnabled("store") && config.isStoreEnabled()) values.add("store");
        if (has(sender, "pay")) {
          if (config.isMenuEnabled("fixed-amounts")) values.add("recharge");
          if (config.isMenuEnabled("custom-recharge") && availablePaymentChannels.contains("alipay")) {
            values.add("alipay");
          }
          if (config.isMenuEnabled("custom-recharge") && availablePaymentChannels.contains("wechat")) {
            values.add("wechat");
          }
          if (config.isMenuEnabled("gifts")) values.add("gifts");
          // "buy" needs at least one known channel, because a gift purchase without a pay type
          // cannot be completed.
          if (config.isMenuEnabled("gifts") && !availablePaymentChannels.isEmpty()) values.add("buy");
        }
        if (has(sender, "cumulative") && config.isMenuEnabled("cumulative-rewards")) {
          values.add("rewards");
          values.add("claim");
        }
        if (has(sender, "query")) values.add("query");
        if (has(sender, "receive")) values.add("receive");
        values.add("help");
      }
      if (has(sender, "rank")) values.add("rank");
      if (hasAdmin(sender, "total.view")) values.add("total");
      if (config.isPromotionEnabled() && hasAdmin(sender, "promotion")) values.add("promotion");
      if (hasAdmin(sender, "reload")) values.add("reload");
      if (hasAdmin(sender, "update")) values.add("update");
      if (hasAdmin(sender, "timesync")) values.add("timesync");
      return matching(values, args[0]);
    }
    if (args.length == 2 && isTimeSyncCommand(args[0]) && hasAdmin(sender, "timesync")) {
      return matching(Arrays.asList("on", "off", "status"), args[1]);
    }
    if (args.length == 2 && isRankCommand(args[0]) && has(sender, "rank")) {
      // These are only suggestions. showRechargeRanking accepts any whole number from 1 to 50.
      return matching(java.util.Arrays.asList("10", "20", "50"), args[1]);
    }
    // An admin with only total.view is offered player names. Admins with total.modify also see the
    // add, take and set operations.
    if (args.length == 2 && isTotalCommand(args[0]) && hasAdmin(sender, "total.view")) {
      if (hasAdmin(sender, "total.modify")) {
        values.addAll(Arrays.asList("add", "take", "set"));
      }
      addOnlinePlayers(values);
      return matching(values, args[1]);
    }
    if (config.isPromotionEnabled() && args.length == 2 && ("promotion".equalsIgnoreCase(args[0]) || "推广".equals(args[0]))
        && hasAdmin(sender, "promotion")) {
      return matching(Arrays.asList("status", "clear", "reset", "set"), args[1]);
    }
    if (config.isPromotionEnabled() && args.length == 3 && ("promotion".equalsIgnoreCase(args[0]) || "推广".equals(args[0]))
        && hasAdmin(sender, "promotion")) {
      addOnlinePlayers(values);
      return matching(values, args[2]);
    }
    // The third word is the player only when the second word is a recognised operation. For a
    // plain "total <player>" lookup there is nothing more to complete.
    if (args.length == 3 && isTotalCommand(args[0]) && adjustmentMode(args[1]) != null
        && hasAdmin(sender, "total.modify")) {
      addOnlinePlayers(values);
      return matching(values, args[2]);
    }
    if (args.length == 4 && isTotalCommand(args[0]) && adjustmentMode(args[1]) != null
        && hasAdmin(sender, "total.modify")) {
      return matching(Arrays.asList("1", "10", "100"), args[3]);
    }
    if (args.length == 2 && ("alipay".equalsIgnoreCase(args[0]) || "wechat".equalsIgnoreCase(args[0]))
        && has(sender, "pay")) {
      return matching(Arrays.asList("1", "6", "30", "68"), args[1]);
    }
    // For admins who may act for others, online names are offered in the trailing target position
    // that targetlessLength implies: the second word for one-word commands, the third for alipay,
    // wechat and claim, and the fourth for buy.
    if (hasAdmin(sender, "execute")) {
      if (args.length == 2 && targetlessLength(args[0]) == 1) {
        addOnlinePlayers(values);
        return matching(values, args[1]);
      }
      if (args.length == 3 && ("alipay".equalsIgnoreCase(args[0]) || "wechat".equalsIgnoreCase(args[0])
          || isCumulativeClaimCommand(args[0]))) {
        addOnlinePlayers(values);
        return matching(values, args[2]);
      }
      if (args.length == 4 && "buy".equalsIgnoreCase(args[0])) {
        addOnlinePlayers(values);
        return matching(values, args[3]);
      }
    }
    return Collections.emptyList();
  }

  private void addOnlinePlayers(List<String> values) {
    // Collects the names of all online players as returned by MaterialUtils, with no filtering.
    // matching() then applies the prefix filter and removes duplicates.
    for (Player player : cn.evberen.minecraft.mapitem.MaterialUtils.listOnlinePlayers()) values.add(player.getName());
  }

  /**
   * Returns the first online player whose name equals the given one, ignoring case. It returns
   * null for a null name or when nobody matches, and callers treat null as an offline target.
   */
  private Player findOnlinePlayer(String name) {
    if (name == null) return null;
    for (Player player : cn.evberen.minecraft.mapitem.MaterialUtils.listOnlinePlayers()) {
      if (player.getName().equalsIgnoreCase(name)) return player;
    }
    return null;
  }

  /**
   * Counts the words, including the subcommand itself, that a command takes before an optional
   * target player. Admin commands and unknown words give -1, which means a target is never
   * stripped from them.
   */
  private static int targetlessLength(String command) {
    if (command == null) return -1;
    if ("menu".equalsIgnoreCase(command) || "菜单".equals(command) || isStoreCommand(command)
        || "recharge".equalsIgnoreCase(command) || "充值".equals(command)
        || isCumulativeListCommand(command) || "gifts".equalsIgnoreCase(command)
        || "query".equalsIgnoreCase(command) || "receive".equalsIgnoreCase(command)) return 1;
    if (isCumulativeClaimCommand(command) || "alipay".equalsIgnoreCase(command)
        || "wechat".equalsIgnoreCase(command)) return 2;
    if ("buy".equalsIgnoreCase(command)) return 3;
    return -1;
  }

  /**
   * Keeps the values that start with the prefix, ignoring case, with a null prefix matching
   * everything. Duplicates are dropped, which matters when an online player's name equals a
   * keyword, and the result is sorted case-insensitively.
   */
  private static List<String> matching(List<String> values, String prefix) {
    String lowerPrefix = prefix == null ? "" : prefix.toLowerCase(Locale.ENGLISH);
    List<String> result = new ArrayList<>();
    for (String value : values) {
      if (value.toLowerCase(Locale.ENGLISH).startsWith(lowerPrefix) && !result.contains(value)) result.add(value);
    }
    Collections.sort(result, String.CASE_INSENSITIVE_ORDER);
    return result;
  }

  /**
   * Gift purchases take the creating mark on the server thread first, so double clicks are refused
   * at once. The purchase-limit check then runs on an async task because it goes to storage.
   */
  private void createGift(Player player, final String payType, final Gift gift) {
    if (qrMaps.hasActiveMap(player) || !creating.add(player.getUniqueId())) {
      message(player, "order.already-active", "%prefix%&c你已有正在显示的支付二维码，请先完成或等待超时。");
      return;
    }
    plugin.getServer().getScheduler().runTaskAsynchronously(plugin, new Runnable() {
      @Override public void run() {
        // One id serves as the gift reservation id and as the create-order request id. That lets
        // create complete or release exactly this reservation later through pendingRequestId.
        final UUID requestId = UUID.randomUUID();
        try {
          List<String> commands = new ArrayList<>();
          for (CommandEntry entry : gift.getCommands()) {
            commands.add(cn.evberen.minecraft.delivery.CommandParser.encode(entry));
          }
          // The reservation outlives the order's validity by 30 seconds, with a floor of 60
          // seconds on validity. Example: 300 valid seconds give an expiry 330,000 ms after now,
          // and 30 valid seconds are raised to 60, giving 90,000 ms.
          long now = System.currentTimeMillis();
          cn.evberen.minecraft.storage.GiftReservation reservation =
              new cn.evberen.minecraft.storage.GiftReservation(
                  requestId.toString(), player.getUniqueId().toString(), player.getName(), gift.getId(),
                  gift.getDisplayName(), gift.getPrice(), commands, now,
                  now + Math.max(60, config.getOrderValidSeconds()) * 1000L + 30_000L);
          // A false result means storage refused the reservation under the gift's per-player
          // limit. The creating mark is cleared so the player can try something else.
          if (!storage.reserveGiftPurchase(reservation, gift.getPurchaseLimit())) {
            creating.remove(player.getUniqueId());
            String reason = config.getMessage("gift.player-limit", "This gift has reached the per-player purchase limit.",
                "%limit%", String.valueOf(gift.getPurchaseLimit()));
            tell(player, config.getMessage("gift.limit", "%prefix%&c%reason%", "%reason%", reason));
            return;
          }
          // Called from this async task with giftReserved set, so create skips its own
          // creating.add because the mark is already held.
          create(player, payType, gift.getPrice(), gift, true, requestId.toString(), requestId);
        } catch (RuntimeException ex) {
          // The release is attempted even if the failure happened before anything was reserved.
          // safeReleaseGiftReservation only logs its own errors, so the creating mark below is
          // still cleared.
          safeReleaseGiftReservation(requestId.toString());
          creating.remove(player.getUniqueId());
          plugin.getLogger().warning("Gift limit check failed: " + ex.getMessage());
          tell(player, config.getMessage("gift.limit-check-failed", "%prefix%&c礼包购买次数检查失败，请稍后重试。"));
        }
      }
    });
  }

  /**
   * Creates one order through the API and brings it to a QR map. The steps are: guard checks,
   * pending-slot reservation, the asynchronous createOrder call, response verification, local
   * storage, the gift snapshot, tracking, extension hooks, chat output, and then a QR download
   * unless the extension chose UI_ONLY. Each exit path that follows a successful guard clears the
   * creating mark.
   */
  private void create(final Player player, final String payType, final java.math.BigDecimal amount,
      final Gift gift, final boolean giftReserved, final String pendingRequestId, final UUID createOrderRequestId) {
    // For gift orders the creating mark was already taken in createGift, so the add is only tried
    // for plain orders. A gift order's early exit clears its mark and reservation; a refused plain
    // order leaves the mark of the order still in flight.
    if (qrMaps.hasActiveMap(player) || (!giftReserved && !creating.add(player.getUniqueId()))) {
      if (giftReserved) {
        safeReleaseGiftReservation(pendingRequestId);
        creating.remove(player.getUniqueId());
      }
      message(player, "order.already-active", "%prefix%&c你已有正在显示的支付二维码，请先完成或等待超时。");
      return;
    }
    // reservePendingOrderSlot has already told the player why. Here only the gift reservation and
    // the creating mark are undone.
    if (!reservePendingOrderSlot(player, createOrderRequestId)) {
      if (pendingRequestId != null) safeReleaseGiftReservation(pendingRequestId);
      creating.remove(player.getUniqueId());
      return;
    }
    tell(player, config.getMessage("order.creating", "%prefix%&e正在创建 %payment%&e 订单，请稍候……",
        "%payment%", paymentName(payType)));
    // The name sent to the API is the gift's display name with colour codes stripped. If that
    // leaves nothing, such as a name made only of codes, the gift id is used instead. Custom
    // orders use a fixed label.
    final String strippedName = gift == null ? "自定义金额充值"
        : ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', gift.getDisplayName()));
    final String safeGiftName = strippedName == null || strippedName.trim().isEmpty()
        ? (gift == null ? "自定义金额充值" : gift.getId()) : strippedName;
    CreateOrderRequest request = new CreateOrderRequest(
        config.getServerId(), player.getUniqueId(), player.getName(), safeGiftName, amount, payType,
        config.getOrderValidSeconds());
    // SHA-256 hex of the request's JSON, encoded in UTF-8 and taken from the same request object
    // passed to createOrder. It is stored with the order next to the request id.
    final String requestHash = cn.evberen.minecraft.codec.Hashes.sha256Hex(
        cn.evberen.minecraft.codec.Json.toJson(request.toMap()).getBytes(UTF8));
    api.createOrder(request, createOrderRequestId, new ApiCallback<cn.evberen.minecraft.order.OrderContext>() {
      @Override public void onSuccess(final cn.evberen.minecraft.order.OrderContext context) {
        try {
          // The order must match this server, this player, the requested amount and the pay type.
          // A mismatch throws into the catch below, which frees the slot and the mark and tells
          // the player not to pay.
          cn.evberen.minecraft.order.OrderVerifier.verifyResponse(
              context.getOrder(), config.getServerId(), player.getUniqueId(), amount, payType);
          // The pay URL must equal the QR path built from the order number. downloadQrImage below
          // is therefore only ever called with that exact path.
          String expectedQrImagePath = "/api/xpay/v1/orders/" + context.getOrder().getOrderNo() + "/qrcode";
          if (!expectedQrImagePath.equals(context.getPayUrl())) {
            throw new IllegalArgumentException("XPay response QR path mismatch");
          }
          // The order is stored locally before the gift snapshot, the tracking and the extension
          // hooks. If storing throws, none of those run and the player gets the save-failed
          // message.
          cn.evberen.minecraft.order.OrderSynchronizer.createOrder(storage, context.getOrder(),
              createOrderRequestId.toString(), requestHash, config.getCheckInterval());
          if (gift != null) {
            // Gift orders reach here only through createGift, which always supplies a reservation
            // id. Without one, the order is handled as a failed save.
            if (pendingRequestId == null) {
              throw new IllegalStateException("Gift order is missing its local limit reservation");
            }
            List<String> snapshotCommands = new ArrayList<>();
            for (CommandEntry command : gift.getCommands()) {
              snapshotCommands.add(cn.evberen.minecraft.delivery.CommandParser.encode(command));
            }
            cn.evberen.minecraft.storage.GiftSnapshot giftSnapshot =
                new cn.evberen.minecraft.storage.GiftSnapshot(
                    context.getOrder().getOrderNo(), player.getUniqueId().toString(), gift.getId(),
                    gift.getDisplayName(), gift.getPrice(), snapshotCommands, System.currentTimeMillis());
            // Turns the pending reservation into a snapshot tied to the order number, holding the
            // gift's price and its encoded commands at purchase time.
            storage.completeGiftReservation(pendingRequestId, giftSnapshot);
          }
          // The pending-order slot is held only while the create call is in flight. It is released
          // here on success, in the catch below, and in onFailure.
          pendingOrderLimiter.release(player.getUniqueId().toString(), createOrderRequestId.toString());
          poller.track(context.getOrder());
          extensionApi.created(context.getOrder());
          // The extension API builds the public order view and decides how to present it. The
          // decision controls both the QR-generating chat line and whether the QR download happens
          // at all.
          final Order request = extensionApi.request(
              context.getOrder(), context.getPrepayId(), context.getNote());
          final PresentationMode presentationMode = extensionApi.decide(request);
          // Chat output is scheduled on the server thread and is skipped if the player has left.
          // The QR download below does not wait for it.
          runSync(new Runnable() {
            @Override public void run() {
              if (!player.isOnline()) return;
              message(player, "order.created", "%prefix%%payment%&a 订单创建成功",
                  "%payment%", paymentName(payType));
              if (gift != null) message(player, "order.gift", "&b礼包: %gift%", "%gift%", gift.getDisplayName());
              showOrder(player, context.getOrder());
              cn.evberen.minecraft.payment.PaymentLinkSender.sendPaymentLink(player, config, context.getNote(),
                  paymentName(payType), context.getOrder().getOrderNo());
              if (presentationMode != PresentationMode.UI_ONLY) message(player, "qr.generating", "&e正在生成二维码地图……");
              message(player, "order.validity", "&7订单有效时间: %seconds% 秒", "%seconds%",
                  String.valueOf(config.getOrderValidSeconds()));
            }
          });
          // With UI_ONLY no image is downloaded. Extensions get the order with a null image, and
          // the creating mark is cleared at once so the player may start another order.
          if (presentationMode == PresentationMode.UI_ONLY) {
            extensionApi.qrReady(new SignedOrder(request, null));
            creating.remove(player.getUniqueId());
            return;
          }
          // The image is handed to extensions first and then to the map builder. The creating mark
          // is cleared only when the map attempt ends, whether it succeeds or fails, so a player
          // cannot start a second order while a map is still being built.
          api.downloadQrImage(context.getPayUrl(), new ApiCallback<byte[]>() {
            @Override public void onSuccess(final byte[] png) {
              try {
                extensionApi.qrReady(new SignedOrder(request, png));
                qrMaps.createQrMap(player, png, context.getOrder().getOrderNo(), payType,
                    context.getOrder().getPayableAmount(),
                    config.getOrderValidSeconds(), new cn.evberen.minecraft.map.QrMapBuilder.QrMapCallback() {
                  @Override public void onSuccess() {
                    creating.remove(player.getUniqueId());
                  }

                  @Override public void onFailure(Exception exception) {
                    creating.remove(player.getUniqueId());
                  }
                });
              } catch (Exception ex) {
                // A failure while building the map also clears the mark. The order itself is
                // already stored and tracked, so only the QR display is lost.
                creating.remove(player.getUniqueId());
                plugin.getLogger().warning("QR map failed for " + context.getOrder().getOrderNo() + ": " + ex.getMessage());
                tell(player, config.getMessage("qr.failed", "%prefix%&c二维码地图生成失败，请稍后重试。"));
              }
            }
            // The pending slot was already released after the order was stored, so only the
            // creating mark needs clearing before the error is reported.
            @Override public void onFailure(ApiException exception) { creating.remove(player.getUniqueId()); tellError(player, exception); }
          });
        } catch (RuntimeException ex) {
          pendingOrderLimiter.release(player.getUniqueId().toString(), createOrderRequestId.toString());
          creating.remove(player.getUniqueId());
          plugin.getLogger().warning("Order creation response could not be stored: " + ex.getMessage());
          tell(player, config.getMessage("order.save-failed",
              "%prefix%&c订单保存失败，请勿支付并联系管理员。"));
        }
      }
      // The API refused or could not be reached. The pending slot, the gift reservation (if any)
      // and the creating mark are all released before the mapped error text is sent.
      @Override public void onFailure(ApiException exception) {
        pendingOrderLimiter.release(player.getUniqueId().toString(), createOrderRequestId.toString());
        if (pendingRequestId != null) safeReleaseGiftReservation(pendingRequestId);
        creating.remove(player.getUniqueId()); tellError(player, exception);
      }
    });
  }

  /**
   * Reserves one pending-order slot, keyed by the player UUID string and the request id string.
   * The release calls in create use the same pair. Returns true when the limiter grants the slot.
   * A reached limit or a storage failure gives false after the matching message is sent to the
   * player.
   */
  private boolean reservePendingOrderSlot(Player player, UUID createOrderRequestId) {
    try {
      if (pendingOrderLimiter.tryReserve(
          player.getUniqueId().toString(), createOrderRequestId.toString(), config.getMaxPendingOrdersPerPlayer())) {
        return true;
      }
      message(player, "order.pending-limit",
          "%prefix%&c你最多可保留 %limit% 个未结订单，请先完成付款或等待订单超时。",
          "%limit%", String.valueOf(config.getMaxPendingOrdersPerPlayer()));
    } catch (StorageException ex) {
      plugin.getLogger().warning("Unable to check player pending orders: " + ex.getMessage());
      message(player, "order.pending-limit-check-failed",
          "%prefix%&c暂时无法检查未结订单，请稍后重试。");
    }
    return false;
  }

  /**
   * Used on failure paths where an exception would skip the cleanup that follows, such as clearing
   * the creating mark. Storage errors are therefore logged and swallowed.
   */
  private void safeReleaseGiftReservation(String requestId) {
    try {
      storage.releaseGiftReservation(requestId);
    } catch (RuntimeException ex) {
      plugin.getLogger().warning(
          "Unable to release local gift reservation " + requestId + ": " + ex.getMessage());
    }
  }

  /**
   * Gift pages show 45 entries in the first five rows. The bottom row holds previous at slot 45,
   * back at 49 and next at 53. Example: an arranged list of 46 entries gives (46+44)/45 = 2 pages,
   * and a requested page 5 is clamped to index 1.
   */
  private void openGiftMenu(Player player, int requestedPage) {
    if (config.getGifts().isEmpty()) { message(player, "gift.empty", "%prefix%&7当前没有可购买的礼包。"); return; }
    List<Gift> gifts = arrangeGiftSlots(config.getGifts().values());
    // The page count comes from the arranged list, which includes empty gaps up to the last
    // configured slot, not from the number of gifts.
    int pages = Math.max(1, (gifts.size() + 44) / 45);
    int page = Math.max(0, Math.min(requestedPage, pages - 1));
    Inventory inventory = createMenuInventory(player, 54,
        menuTitle(player, "gifts", "%page%", String.valueOf(page + 1), "%pages%", String.valueOf(pages)));
    fill(inventory, glass());
    MenuState state = new MenuState(MenuType.GIFTS, inventory, page, null);
    int start = page * 45;
    int end = Math.min(gifts.size(), start + 45);
    int slot = 0;
    for (int i = start; i < end; i++, slot++) {
      Gift gift = gifts.get(i);
      // A null entry is a gap left by slot arrangement. The slot counter still advances, so
      // configured gifts keep their positions.
      if (gift == null) continue;
      String limit = gift.getPurchaseLimit() == -1 ? "每人不限" : "每人 " + gift.getPurchaseLimit() + " 次";
      List<String> lore = new ArrayList<>();
      if (gift.getDescription().isEmpty()) lore.add("&7服主暂未填写礼包内容简介");
      else lore.addAll(gift.getDescription());
      lore.add(" ");
      lore.add("&7礼包 ID：&f" + gift.getId());
      lore.add("&7价格：&e¥" + cn.evberen.minecraft.codec.Money.formatAmount(gift.getPrice()));
      lore.add("&7限购：&f" + limit);
      lore.add("&a点击选择支付方式");
      inventory.setItem(slot, item(Material.CHEST, gift.getDisplayName(), lore));
      // Only the id is kept. The click handler looks the gift up again, so a gift removed by a
      // reload in the meantime is not sold.
      state.giftSlots.put(slot, gift.getId());
    }
    inventory.setItem(45, page > 0 ? item(Material.ARROW, "&e上一页") : glass());
    inventory.setItem(49, item(Material.REDSTONE_BLOCK, "&c返回主菜单"));
    inventory.setItem(53, page + 1 < pages ? item(Material.ARROW, "&e下一页") : glass());
    show(player, state);
  }

  /**
   * Places gifts with a configured slot first, then fills the remaining slots in order, so an
   * automatically placed gift never covers a configured one.
   */
  private static List<Gift> arrangeGiftSlots(Collection<Gift> sourceGifts) {
    // Starts with 45 empty positions, one for each gift slot of a page.
    List<Gift> slots = new ArrayList<>();
    for (int i = 0; i < 45; i++) slots.add(null);
    for (Gift gift : sourceGifts) {
      // A configured slot is used as an index directly, so it must be below 45, the list's size at
      // this point. If two gifts claim the same slot, the later one replaces the earlier.
      if (gift.getSlot() >= 0) slots.set(gift.getSlot(), gift);
    }
    int next = 0;
    for (Gift gift : sourceGifts) {
      if (gift.getSlot() >= 0) continue;
      while (next < slots.size() && slots.get(next) != null) next++;
      // Once all 45 positions are taken, further automatic gifts are appended past the end and
      // land on later pages. Example: 45 configured gifts plus 2 automatic ones give a list of 47.
      if (next == slots.size()) slots.add(gift);
      else slots.set(next, gift);
    }
    // Trailing gaps are trimmed. Example: a single gift configured at slot 30 gives a list of 31
    // entries, 30 nulls and the gift, which fits on one page.
    int used = slots.size() - 1;
    while (used >= 0 && slots.get(used) == null) used--;
    return new ArrayList<>(slots.subList(0, used + 1));
  }

  /**
   * Fetches the current channels before drawing the menu. The menu is rendered on the server
   * thread and only if the player is still online.
   */
  private void openGiftPaymentMenu(final Player player, final Gift gift, final int page) {
    loadPaymentChannels(player, new ChannelsCallback() {
      @Override public void onChannelsLoaded(Player onlinePlayer, Set<String> channels) {
        renderGiftPaymentMenu(onlinePlayer, gift, page, channels);
      }
    });
  }

  private void renderGiftPaymentMenu(Player player, Gift gift, int page, Set<String> channels) {
    int giftPages = Math.max(1, (config.getGifts().size() + 44) / 45);
    Inventory inventory = createMenuInventory(player, 27,
        menuTitle(player, "gift-payment", "%gift%", gift.getDisplayName(), "%gift-id%", gift.getId(),
            "%price%", cn.evberen.minecraft.codec.Money.formatAmount(gift.getPrice()), "%page%", String.valueOf(page + 1),
            "%pages%", String.valueOf(giftPages)));
    fill(inventory, glass());
    List<String> lore = new ArrayList<>();
    if (gift.getDescription().isEmpty()) lore.add("&7服主暂未填写礼包内容简介");
    else lore.addAll(gift.getDescription());
    lore.add(" ");
    lore.add("&7礼包 ID：&f" + gift.getId());
    lore.add("&7价格：&e¥" + cn.evberen.minecraft.codec.Money.formatAmount(gift.getPrice()));
    inventory.setItem(4, item(Material.CHEST, gift.getDisplayName(), lore));
    // The state carries the gift list page so the back button returns to the same page, and it
    // carries the gift price as its amount. giftId is set so the click handler can look the gift
    // up again.
    MenuState state = new MenuState(MenuType.GIFT_PAYMENT, inventory, page, gift.getPrice());
    addPaymentOptions(inventory, state, channels);
    inventory.setItem(22, item(Material.REDSTONE_BLOCK, "&c返回礼包列表"));
    state.giftId = gift.getId();
    show(player, state);
  }

  /**
   * Exact lowercase match only, so callers lowercase the input first.
   */
  private static boolean isPayType(String value) { return "alipay".equals(value) || "wechat".equals(value); }

  private static boolean isRankCommand(String value) {
    return "rank".equalsIgnoreCase(value) || "top".equalsIgnoreCase(value) || "排行".equals(value);
  }

  private static boolean isTotalCommand(String value) { return "total".equalsIgnoreCase(value) || "累计".equals(value); }

  /**
   * Defaults to 10 rows. A non-numeric count is mapped to 0 so it hits the same range message as 0
   * or 51. Storage is queried on the calling thread.
   */
  private void showRechargeRanking(CommandSender sender, String[] args) {
    int size = 10;
    if (args.length > 2) { message(sender, "recharge.rank-usage", "&c用法: /mcxpay rank [数量]"); return; }
    if (args.length == 2) {
      try { size = Integer.parseInt(args[1]); } catch (NumberFormatException ex) { size = 0; }
      if (size < 1 || size > 50) { message(sender, "recharge.rank-range", "&c排行数量必须在 1 到 50 之间。"); return; }
    }
    List<RechargeRankEntry> rows = storage.listRechargeRanking(size);
    if (rows.isEmpty()) { message(sender, "recharge.rank-empty", "%prefix%&7当前还没有玩家充值记录。"); return; }
    message(sender, "recharge.rank-header", "%prefix%&6全服玩家累计充值排行：");
    int rank = 1;
    for (RechargeRankEntry row : rows) {
      message(sender, "recharge.rank-item", "&e%rank%. &f%player% &7- &a¥%amount%",
          "%rank%", String.valueOf(rank++), "%player%", row.getPlayerName(), "%amount%",
          cn.evberen.minecraft.codec.Money.formatAmount(row.getTotal()));
    }
  }

  /**
   * Handles two shapes: "total <player>" shows the stored sum, and "total <op> <player> <amount>"
   * adjusts it. Players are resolved by name through Bukkit's offline-player lookup, and the
   * stored totals are keyed by the resulting UUID string.
   */
  private void manageRechargeTotal(CommandSender sender, String[] args) {
    if (args.length == 2) {
      OfflinePlayer target = plugin.getServer().getOfflinePlayer(args[1]);
      BigDecimal total = storage.sumRechargeTotal(target.getUniqueId().toString());
      message(sender, "recharge.total", "%prefix%&f%player% &7累计充值：&a¥%amount%",
          "%player%", playerName(target, args[1]), "%amount%", cn.evberen.minecraft.codec.Money.formatAmount(total));
      return;
    }
    if (args.length != 4) {
      message(sender, "recharge.total-usage",
          "&c用法: /mcxpay total <玩家> 或 /mcxpay total <add|take|set> <玩家> <金额>");
      return;
    }
    RechargeOperation operation = adjustmentMode(args[1]);
    if (operation == null) {
      message(sender, "recharge.operation-invalid", "&c操作只支持 add、take、set（增加、扣除、设置）。");
      return;
    }
    BigDecimal amount;
    try { amount = parseStatAmount(args[3]); }
    catch (IllegalArgumentException ex) { message(sender, "recharge.amount-invalid", "&c金额必须是不小于 0 的数字，且最多保留两位小数。"); return; }
    OfflinePlayer target = plugin.getServer().getOfflinePlayer(args[2]);
    String displayName = playerName(target, args[2]);
    try {
      // The sender's name is passed along with the operation. IllegalArgumentException from
      // storage is reported with its message, while other exceptions are not caught here.
      BigDecimal updated = storage.adjustPlayerRechargeTotal(target.getUniqueId().toString(), displayName, amount, operation, sender.getName());
      message(sender, "recharge.adjusted", "%prefix%&a已%operation%玩家 %player% 的累计充值，当前为 ¥%amount%。",
          "%operation%", adjustmentName(operation), "%player%", displayName, "%amount%", cn.evberen.minecraft.codec.Money.formatAmount(updated));
    } catch (IllegalArgumentException ex) {
      message(sender, "recharge.adjust-failed", "%prefix%&c调整失败：%error%", "%error%", ex.getMessage());
    }
  }

  /**
   * Maps the English and Chinese words to an operation, with "remove" also meaning TAKE. Returns
   * null for anything else, which tab completion uses to decide whether the second word is an
   * operation.
   */
  private static RechargeOperation adjustmentMode(String value) {
    if ("add".equalsIgnoreCase(value) || "增加".equals(value)) return RechargeOperation.ADD;
    if ("take".equalsIgnoreCase(value) || "remove".equalsIgnoreCase(value) || "扣除".equals(value)) return RechargeOperation.TAKE;
    if ("set".equalsIgnoreCase(value) || "设置".equals(value)) return RechargeOperation.SET;
    return null;
  }

  private static String adjustmentName(RechargeOperation operation) {
    if (operation == RechargeOperation.ADD) return "增加";
    if (operation == RechargeOperation.TAKE) return "扣除";
    return "设置";
  }

  /**
   * Accepts a non-negative number with no sign, no leading zeros, at most 16 integer digits and at
   * most two decimals. "0.5" and "12.30" pass, while "05", "-1" and "1.234" throw
   * IllegalArgumentException.
   */
  private static BigDecimal parseStatAmount(String value) {
    if (value == null || !value.matches("^(0|[1-9][0-9]{0,15})(\\.[0-9]{1,2})?$")) {
      throw new IllegalArgumentException("invalid amount");
    }
    return new BigDecimal(value);
  }

  private static String playerName(OfflinePlayer player, String fallback) {
    // Falls back to the typed name when Bukkit knows no name for the player or the name is blank.
    return player.getName() == null || player.getName().trim().isEmpty() ? fallback : player.getName();
  }

  /**
   * Joins args[start] up to, but not including, args[end] with single spaces. An empty range gives
   * an empty string.
   */
  private static String joinArgs(String[] args, int start, int end) {
    StringBuilder value = new StringBuilder();
    for (int i = start; i < end; i++) {
      if (value.length() > 0) value.append(' ');
      value.append(args[i]);
    }
    return value.toString();
  }

  /** Accepts the mcx.mxp., mcxpay. and xpay. permission prefixes. */
  private static boolean has(CommandSender sender, String name) {
    // Any one of the three prefixes is enough. For example, "use" is granted by mcx.mxp.use,
    // mcxpay.use or xpay.use.
    return sender.hasPermission("mcx.mxp." + name)
        || sender.hasPermission("mcxpay." + name)
        || sender.hasPermission("xpay." + name);
  }

  private static boolean hasAdmin(CommandSender sender, String name) {
    // Grants the action if the specific admin.<name> node or the blanket admin node is present
    // under any of the three prefixes. Example: "total.view" checks xpay.admin.total.view and
    // xpay.admin, among others.
    return has(sender, "admin." + name) || has(sender, "admin");
  }

  /**
   * The download and check run on an async task, and the result is reported back on the server
   * thread. The outer catch covers a failure to schedule the task at all.
   */
  private void updatePlugin(final CommandSender sender) {
    message(sender, "update.checking", "%prefix%&e正在检查并下载最新版插件……");
    try {
      plugin.getServer().getScheduler().runTaskAsynchronously(plugin, new Runnable() {
        @Override
        public void run() {
          try {
            final cn.evberen.minecraft.update.PluginUpdater.UpdateResult result = updater.update();
            runSync(new Runnable() {
              @Override
              public void run() {
                if (result.isAlreadyCurrent()) {
                  message(sender, "update.current", "%prefix%&a当前已经是平台最新版（%version%）。", "%version%", result.getVersion());
                } else {
                  message(sender, "update.ready",
                      "%prefix%&a新版 %version% 已下载并校验完成。请正常重启服务器以完成升级。",
                      "%version%", result.getVersion());
                }
              }
            });
          } catch (final cn.evberen.minecraft.update.PluginUpdater.UpdateException e) {
            // Error text is flattened to one line and cut to 160 characters before it is logged or
            // shown.
            plugin.getLogger().warning("插件自动升级失败: " + safeErrorMessage(e.getMessage()));
            runSync(new Runnable() {
              @Override
              public void run() {
                message(sender, "update.failed", "%prefix%&c插件升级失败：%error%", "%error%", safeErrorMessage(e.getMessage()));
              }
            });
          }
        }
      });
    } catch (RuntimeException e) {
      message(sender, "update.failed", "%prefix%&c插件升级失败：%error%", "%error%", safeErrorMessage(e.getMessage()));
    }
  }

  private static boolean isCumulativeListCommand(String value) {
    return "rewards".equalsIgnoreCase(value)
        || "milestones".equalsIgnoreCase(value)
        || "累充礼包".equals(value);
  }

  private static boolean isCumulativeClaimCommand(String value) {
    return "claim".equalsIgnoreCase(value) || "领取".equals(value);
  }

  private static boolean isStoreCommand(String value) {
    return "store".equalsIgnoreCase(value) || "shop".equalsIgnoreCase(value)
        || "商城".equals(value) || "商店".equals(value);
  }

  /**
   * Each entry appears only while its feature is enabled. onMenuClick checks the same flags again,
   * because the config can change while the menu is open.
   */
  private void openMainMenu(Player player) {
    Inventory inventory = createMenuInventory(player, 27, menuTitle(player, "main"));
    fill(inventory, glass());
    if (config.isMenuEnabled("fixed-amounts")) inventory.setItem(11, item(Material.GOLD_INGOT, "&e固定金额充值",
        "&7选择金额后使用服主已启用的支付方式", "&a点击打开"));
    if (config.isMenuEnabled("gifts")) inventory.setItem(13, item(Material.CHEST, "&6充值礼包",
        "&7查看并购买服务器配置的礼包", "&a点击打开"));
    if (config.isMenuEnabled("cumulative-rewards")) inventory.setItem(15, item(Material.ENDER_CHEST, "&6累计充值礼包",
        "&7查看累计金额、礼包和领取状态", "&a点击打开"));
    if (config.isMenuEnabled("store") && config.isStoreEnabled()) {
      inventory.setItem(22, item(Material.BOOK, "&b商品网站",
          "&7在浏览器中购买礼包或自定义充值", "&a点击获取安全网站链接"));
    }
    show(player, new MenuState(MenuType.MAIN, inventory, 0, null));
  }

  /**
   * Placement takes two passes. The first marks every configured slot, and the second places
   * entries without a slot into the first position that is neither claimed nor filled. Example:
   * configured slots 0 and 2 plus three automatic amounts give slots 1, 3 and 4.
   */
  private void openFixedAmountMenu(Player player) {
    Inventory inventory = createMenuInventory(player, 54, menuTitle(player, "fixed-amounts"));
    fill(inventory, glass());
    Map<Integer, BigDecimal> slots = new HashMap<>();
    boolean[] claimedSlots = new boolean[45];
    boolean[] filledSlots = new boolean[45];
    for (FixedAmount amount : config.getFixedAmounts()) {
      // Configured slots index a 45-element array, so they must be between 0 and 44.
      if (amount.getSlot() >= 0) claimedSlots[amount.getSlot()] = true;
    }
    int nextAutomaticSlot = 0;
    for (FixedAmount amount : config.getFixedAmounts()) {
      int fixedSlot = amount.getSlot();
      if (fixedSlot < 0) {
        while (nextAutomaticSlot < 45 && (claimedSlots[nextAutomaticSlot] || filledSlots[nextAutomaticSlot])) {
          nextAutomaticSlot++;
        }
        // Once no free automatic position is left, the loop stops, so entries after that point are
        // not placed.
        if (nextAutomaticSlot >= 45) break;
        fixedSlot = nextAutomaticSlot++;
      }
      BigDecimal value = amount.getAmount();
      filledSlots[fixedSlot] = true;
      slots.put(fixedSlot, value);
      inventory.setItem(fixedSlot, item(cn.evberen.minecraft.mapitem.MaterialUtils.findMaterial(amount.getIcon()),
          amount.getDisplayName(), amount.getLore()));
    }
    inventory.setItem(49, item(Material.REDSTONE_BLOCK, "&c返回主菜单"));
    MenuState state = new MenuState(MenuType.AMOUNTS, inventory, 0, null);
    state.amountSlots.putAll(slots);
    show(player, state);
  }

  /**
   * Same flow as the gift payment menu. The current channels are loaded first, and the menu is
   * drawn on the server thread if the player is still online.
   */
  private void openPaymentMenu(final Player player, final BigDecimal amount) {
    loadPaymentChannels(player, new ChannelsCallback() {
      @Override public void onChannelsLoaded(Player onlinePlayer, Set<String> channels) {
        renderPaymentMenu(onlinePlayer, amount, channels);
      }
    });
  }

  private void renderPaymentMenu(Player player, BigDecimal amount, Set<String> channels) {
    Inventory inventory = createMenuInventory(player, 27, menuTitle(player, "recharge-payment",
        "%amount%", cn.evberen.minecraft.codec.Money.formatAmount(amount)));
    fill(inventory, glass());
    inventory.setItem(4, item(Material.PAPER, "&e充值金额：&f" + cn.evberen.minecraft.codec.Money.formatAmount(amount) + " 元"));
    MenuState state = new MenuState(MenuType.PAYMENT, inventory, 0, amount);
    addPaymentOptions(inventory, state, channels);
    inventory.setItem(22, item(Material.REDSTONE_BLOCK, "&c返回金额选择"));
    show(player, state);
  }

  /**
   * Only alipay and wechat are offered, in that order, and other channel names are ignored. One
   * option sits centred at slot 13 and two sit at 11 and 15. With none, an info item is placed at
   * 13 without a paymentSlots entry, so clicking it does nothing.
   */
  private void addPaymentOptions(Inventory inventory, MenuState state, Set<String> channels) {
    List<String> payments = new ArrayList<>();
    if (channels.contains("alipay")) payments.add("alipay");
    if (channels.contains("wechat")) payments.add("wechat");
    int[] slots = payments.size() == 1 ? new int[] {13} : new int[] {11, 15};
    for (int i = 0; i < payments.size(); i++) {
      String payType = payments.get(i);
      int menuSlot = slots[i];
      if ("alipay".equals(payType)) inventory.setItem(menuSlot, item(Material.DIAMOND,
          "&9支付宝支付", "&7点击创建支付宝付款订单"));
      else inventory.setItem(menuSlot, item(Material.EMERALD, "&a微信支付",
          "&7点击创建微信付款订单"));
      state.paymentSlots.put(menuSlot, payType);
    }
    if (payments.isEmpty()) inventory.setItem(13, item(Material.PAPER,
        "&c暂无可用支付方式", "&7服主尚未配置并启用支付宝或微信收款"));
  }

  private interface ChannelsCallback { void onChannelsLoaded(Player player, Set<String> channels); }

  /**
   * Every successful lookup also refreshes the cached channel set used by tab completion and help.
   * The callback receives its own copy, so the cache stays unmodifiable.
   */
  private void loadPaymentChannels(final Player player, final ChannelsCallback callback) {
    api.getPaymentChannels(new ApiCallback<List<String>>() {
      @Override public void onSuccess(final List<String> payTypes) {
        availablePaymentChannels = Collections.unmodifiableSet(new LinkedHashSet<>(payTypes));
        runSync(new Runnable() {
          @Override public void run() {
            if (player.isOnline()) callback.onChannelsLoaded(player, new LinkedHashSet<>(payTypes));
          }
        });
      }

      @Override public void onFailure(final ApiException exception) {
        runSync(new Runnable() {
          @Override public void run() { if (player.isOnline()) tellError(player, exception); }
        });
      }
    });
  }

  /**
   * A failed lookup is ignored and the cached set keeps its previous value, which is empty at
   * startup.
   */
  private void refreshPaymentChannels() {
    api.getPaymentChannels(new ApiCallback<List<String>>() {
      @Override public void onSuccess(List<String> payTypes) {
        availablePaymentChannels = Collections.unmodifiableSet(new LinkedHashSet<>(payTypes));
      }
      @Override public void onFailure(ApiException exception) { }
    });
  }

  /**
   * If one of this player's McXPay menus is open, its inventory is reused under a loading state,
   * so changing pages does not open a new window. Otherwise a placeholder menu is opened. The
   * total and claim states are then read asynchronously.
   */
  private void openCumulativeMenu(Player player, int requestedPage) {
    UUID playerId = player.getUniqueId();
    MenuState existing = menuStates.get(playerId);
    MenuState state;
    if (existing != null && existing.matchesView(player, player.getOpenInventory().getTopInventory())) {
      // Replacing the stored state is what makes any earlier render for this player stale, because
      // the check below compares state identity.
      state = new MenuState(MenuType.LOADING_REWARDS, existing.inventory, requestedPage, null);
      menuStates.put(playerId, state);
    } else {
      int rewardCount = config.getCumulativeRewards().size();
      int pages = Math.max(1, (rewardCount + 44) / 45);
      int page = Math.max(0, Math.min(requestedPage, pages - 1));
      Inventory inventory = createMenuInventory(player, 54, menuTitle(player,
          "cumulative-rewards", "%page%", String.valueOf(page + 1), "%pages%", String.valueOf(pages)));
      fill(inventory, glass());
      // The placeholder is replaced only if it is still the player's current menu when the lookup ends.
      state = new MenuState(MenuType.LOADING_REWARDS, inventory, requestedPage, null);
      show(player, state);
    }
    plugin.getServer().getScheduler().runTaskAsynchronously(plugin, new Runnable() {
      @Override public void run() {
        try {
          BigDecimal total = storage.sumRechargeTotal(playerId.toString());
          final List<RewardEntry> entries = new ArrayList<>();
          for (CumulativeReward reward : config.getCumulativeRewards().values()) {
            // An empty Optional means no claim record exists for that reward. A present value is
            // the recorded claim status.
            entries.add(new RewardEntry(reward, storage.findClaimByKey(playerId.toString(), reward.getId())));
          }
          runSync(new Runnable() { @Override public void run() {
            // Renders only if this exact state is still the player's current one. If the player
            // closed the menu or opened another meanwhile, the result is dropped.
            if (player.isOnline() && menuStates.get(playerId) == state) {
              renderCumulativeMenu(player, total, entries, requestedPage);
            }
          } });
        } catch (RuntimeException ex) {
          plugin.getLogger().warning("Cannot open cumulative reward menu: " + ex.getMessage());
          runSync(new Runnable() { @Override public void run() {
            if (player.isOnline() && menuStates.get(playerId) == state) {
              player.closeInventory();
              message(player, "cumulative.query-failed", "%prefix%&c累计充值礼包查询失败，请稍后重试。");
            }
          } });
        }
      }
    });
  }

  /**
   * Works out each reward's status. A CLAIMED record means claimed. Any other record means a claim
   * in progress whose outcome is unknown. With no record, the reward counts as reached when the
   * total is at least the requirement: a total of 98 against 100 is not reached, and 100 is.
   */
  private void renderCumulativeMenu(Player player, BigDecimal total, List<RewardEntry> entries,
      int requestedPage) {
    int rewardCount = entries.size();
    int pages = Math.max(1, (rewardCount + 44) / 45);
    int page = Math.max(0, Math.min(requestedPage, pages - 1));
    Inventory inventory = createMenuInventory(player, 54,
        menuTitle(player, "cumulative-rewards", "%page%", String.valueOf(page + 1), "%pages%", String.valueOf(pages)));
    fill(inventory, glass());
    MenuState state = new MenuState(MenuType.REWARDS, inventory, page, null);
    int start = page * 45;
    int end = Math.min(entries.size(), start + 45);
    int slot = 0;
    for (int i = start; i < end; i++, slot++) {
      RewardEntry entry = entries.get(i);
      CumulativeReward reward = entry.reward;
      boolean reached = total.compareTo(reward.getRequiredTotal()) >= 0;
      boolean claimed = entry.claimStatus.isPresent()
          && entry.claimStatus.get() == cn.evberen.minecraft.storage.RewardClaimStatus.CLAIMED;
      boolean unknownInFlight = entry.claimStatus.isPresent() && !claimed;
      Material material;
      // The icon "AUTO" picks a chest once claimed, an emerald when reached with no claim in
      // progress, and paper otherwise. Any other icon name is resolved as a material.
      if ("AUTO".equals(reward.getIcon())) {
        material = claimed ? Material.CHEST
            : ((reached && !unknownInFlight) ? Material.EMERALD : Material.PAPER);
      } else {
        material = cn.evberen.minecraft.mapitem.MaterialUtils.findMaterial(reward.getIcon());
      }
      String status = claimed ? "&a已领取"
          : (unknownInFlight ? "&c领取状态待核对"
              : (reached ? "&e可领取，点击领取" : "&7尚未达成"));
      List<String> lore = new ArrayList<>();
      lore.addAll(reward.getDescription());
      lore.add("&7领取要求：&f累计充值 " + cn.evberen.minecraft.codec.Money.formatAmount(reward.getRequiredTotal()) + " 元");
      lore.add("&7当前累计：&a" + cn.evberen.minecraft.codec.Money.formatAmount(total) + " 元");
      lore.add(status);
      inventory.setItem(slot, item(material, reward.getName(), lore));
      // Only the id is kept. A click looks the reward up again and hands it to the reward service,
      // which handles the claim.
      state.rewardSlots.put(slot, reward.getId());
    }
    inventory.setItem(45, page > 0 ? item(Material.ARROW, "&e上一页") : glass());
    inventory.setItem(49, item(Material.REDSTONE_BLOCK, "&c返回主菜单", "&7当前累计充值：&a" + cn.evberen.minecraft.codec.Money.formatAmount(total) + " 元"));
    inventory.setItem(53, page + 1 < pages ? item(Material.ARROW, "&e下一页") : glass());
    show(player, state);
  }

  @EventHandler
  public void onMenuClick(InventoryClickEvent event) {
    // Acts only when the top inventory matches this player's stored menu. Every click in such a
    // view, including clicks in the player's own inventory, is cancelled before the raw slot is
    // checked. Slots at or beyond the menu's size belong to the bottom inventory and are ignored.
    if (!(event.getWhoClicked() instanceof Player)) return;
    Player player = (Player) event.getWhoClicked();
    MenuState state = menuStates.get(player.getUniqueId());
    if (state == null || !state.matchesView(player, event.getView().getTopInventory())) return;
    event.setCancelled(true);
    int slot = event.getRawSlot();
    if (slot < 0 || slot >= state.inventory.getSize()) return;
    if (state.type == MenuType.MAIN) {
      if (slot == 11) {
        if (!config.isMenuEnabled("fixed-amounts")) return;
        if (has(player, "pay")) openFixedAmountMenu(player);
        else message(player, "permission.pay", "%prefix%&c你没有创建充值订单的权限。");
      }
      else if (slot == 13) { if (config.isMenuEnabled("gifts")) openGiftMenu(player, 0); }
      else if (slot == 15) {
        if (!config.isMenuEnabled("cumulative-rewards")) return;
        if (has(player, "cumulative")) openCumulativeMenu(player, 0);
        else message(player, "permission.cumulative", "%prefix%&c你没有查看累计充值礼包的权限。");
      }
      else if (slot == 22 && config.isMenuEnabled("store") && config.isStoreEnabled()) {
        player.closeInventory();
        sendStorefrontLink(player);
      }
    } else if (state.type == MenuType.AMOUNTS) {
      if (slot == 49) openMainMenu(player); else if (state.amountSlots.containsKey(slot)) openPaymentMenu(player, state.amountSlots.get(slot));
    } else if (state.type == MenuType.PAYMENT) {
      if (slot == 22) openFixedAmountMenu(player);
      else if (state.paymentSlots.containsKey(slot)) {
        // The amount is read before closing, because closing fires onMenuClose, which removes the
        // state from the map. The local reference still holds it.
        BigDecimal amount = state.amount;
        player.closeInventory();
        create(player, state.paymentSlots.get(slot), amount, null, false, null, UUID.randomUUID());
      }
    } else if (state.type == MenuType.GIFTS) {
      if (slot == 45 && state.page > 0) openGiftMenu(player, state.page - 1);
      else if (slot == 53 && (state.page + 1) * 45 < config.getGifts().size()) openGiftMenu(player, state.page + 1);
      else if (slot == 49) openMainMenu(player);
      else {
        Gift gift = config.findGift(state.giftSlots.get(slot));
        if (gift != null) {
          if (has(player, "pay")) openGiftPaymentMenu(player, gift, state.page);
          else message(player, "permission.buy", "%prefix%&c你没有购买礼包的权限。");
        }
      }
    } else if (state.type == MenuType.GIFT_PAYMENT) {
      if (slot == 22) openGiftMenu(player, state.page);
      else if (state.paymentSlots.containsKey(slot)) {
        // The gift is looked up again by id, since a reload may have removed it while the menu was
        // open.
        Gift gift = config.findGift(state.giftId);
        if (gift == null) {
          player.closeInventory();
          message(player, "gift.not-found", "%prefix%&c不存在该礼包，请使用 /mcxpay gifts 查看。");
        } else if (!has(player, "pay")) {
          message(player, "permission.buy", "%prefix%&c你没有购买礼包的权限。");
        } else {
          player.closeInventory();
          createGift(player, state.paymentSlots.get(slot), gift);
        }
      }
    } else if (state.type == MenuType.REWARDS) {
      if (slot == 45 && state.page > 0) openCumulativeMenu(player, state.page - 1);
      else if (slot == 53 && (state.page + 1) * 45 < config.getCumulativeRewards().size()) {
        openCumulativeMenu(player, state.page + 1);
      }
      else if (slot == 49) openMainMenu(player);
      else {
        String rewardId = state.rewardSlots.get(slot);
        if (rewardId != null) {
          CumulativeReward reward = config.findCumulativeReward(rewardId);
          // Closes the menu before claiming, and the reward service then takes over.
          if (reward != null) { player.closeInventory(); cumulativeRewards.claimReward(player, reward); }
        }
      }
    }
  }

  @EventHandler
  public void onMenuClose(InventoryCloseEvent event) {
    MenuState state = menuStates.get(event.getPlayer().getUniqueId());
    if (state != null && state.matchesView(event.getPlayer(), event.getView().getTopInventory())) {
      // The two-argument remove deletes the entry only if it is still this state, so a state put
      // in place by a menu opened meanwhile survives.
      menuStates.remove(event.getPlayer().getUniqueId(), state);
    }
  }

  @EventHandler
  public void onMenuDrag(InventoryDragEvent event) {
    MenuState state = menuStates.get(event.getWhoClicked().getUniqueId());
    // Drags across a matched McXPay menu are cancelled, so no item can be placed into or taken out
    // of it.
    if (state != null && state.matchesView(event.getWhoClicked(), event.getView().getTopInventory())) {
      event.setCancelled(true);
    }
  }

  /** Closes every open McXPay menu and forgets all menu states. */
  public void closeMenus() {
    // Iterates over a copy of the keys, because closeInventory fires close events that remove
    // entries while this loop runs. The final clear also drops states of players who are offline.
    for (UUID playerId : new ArrayList<>(menuStates.keySet())) {
      Player player = plugin.getServer().getPlayer(playerId);
      if (player != null && player.isOnline()) player.closeInventory();
    }
    menuStates.clear();
  }

  private void show(Player player, MenuState state) {
    // The new state is stored before the inventory opens. The close event for the menu being
    // replaced then finds a state whose view does not match and leaves it in place.
    menuStates.put(player.getUniqueId(), state);
    player.openInventory(state.inventory);
  }

  /**
   * Creates the backing inventory first, then binds it to the holder, which carries the owner and
   * menu identity.
   */
  private Inventory createMenuInventory(Player player, int size, String title) {
    // Every menu gets a random menuId, so matchesView can tell two menus of the same owner apart.
    MenuHolder holder = new MenuHolder(player.getUniqueId(), UUID.randomUUID());
    Inventory inventory = plugin.getServer().createInventory(holder, size, title);
    // createInventory needs the holder before the inventory exists, so the reference is set
    // afterwards. getInventory returns null until then.
    holder.inventory = inventory;
    return inventory;
  }

  /** Sends a clickable link to this server's storefront page. */
  private void sendStorefrontLink(Player player) {
    if (!config.isStoreEnabled()) {
      message(player, "store-link.disabled", "%prefix%&e当前服务器未启用商品网站。");
      return;
    }
    // The link is built from the configured base URL and server id, for example base + "/store/" +
    // id.
    String url = config.getBaseUrl() + "/store/" + config.getServerId();
    boolean sent = cn.evberen.minecraft.payment.PaymentLinkSender.sendLinkMessage(
        player,
        config.getMessage("store-link.prompt", "%prefix%&f服务器商品网站："),
        config.getMessage("store-link.button", "&b&n[点击打开商品网站]"),
        config.getMessage("store-link.hover", "&e点击后在浏览器中打开 McXPay 商品网站"),
        url);
    if (!sent) {
      message(player, "store-link.failed", "%prefix%&c商品网站链接生成失败，请联系服务器管理员。");
    }
  }

  private static ItemStack item(Material material, String name, String... lore) {
    ItemStack stack = new ItemStack(material);
    ItemMeta meta = stack.getItemMeta();
    // Bukkit gives no meta for some materials, such as air. The stack is then returned without a
    // name or lore.
    if (meta != null) {
      meta.setDisplayName(color(name));
      List<String> lines = new ArrayList<>();
      for (String line : lore) lines.add(color(line));
      meta.setLore(lines);
      stack.setItemMeta(meta);
    }
    return stack;
  }

  private static ItemStack item(Material material, String name, List<String> lore) {
    return item(material, name, lore.toArray(new String[lore.size()]));
  }

  private static ItemStack glass() {
    // The single-space name makes the filler panes show an empty tooltip.
    return item(cn.evberen.minecraft.mapitem.MaterialUtils.defaultGlassPane(), " ");
  }

  private static void fill(Inventory inventory, ItemStack stack) {
    // Places the same stack in every slot. Later setItem calls overwrite only the slots a menu
    // uses.
    for (int i = 0; i < inventory.getSize(); i++) inventory.setItem(i, stack);
  }

  private static String color(String message) {
    return ChatColor.translateAlternateColorCodes('&', message);
  }

  private String menuTitle(Player player, String key, String... extraArgs) {
    // Builds the alternating key and value pairs: the three standard placeholders first, then the
    // caller's pairs. Example: two extra pairs ("%page%", "1", "%pages%", "3") give an array of
    // 10.
    String[] args = new String[extraArgs == null ? 6 : extraArgs.length + 6];
    int offset = 0;
    args[offset++] = "%player%";
    args[offset++] = player.getName();
    args[offset++] = "%server-id%";
    args[offset++] = config.getServerId();
    args[offset++] = "%currency%";
    args[offset++] = config.getCurrencyName();
    if (extraArgs != null) System.arraycopy(extraArgs, 0, args, offset, extraArgs.length);
    return config.getMenuTitle(key, args);
  }

  /**
   * Fetches up to 20 active orders. Every order must belong to this server and player before any
   * of them is synced or tracked, and the listing is shown on the server thread.
   */
  private void query(final Player player) {
    message(player, "query.checking", "%prefix%&e正在查询未完成订单……");
    api.listActiveOrders(player.getUniqueId(), 20, new ApiCallback<List<cn.evberen.minecraft.order.Order>>() {
      @Override public void onSuccess(final List<cn.evberen.minecraft.order.Order> orders) {
        for (cn.evberen.minecraft.order.Order order : orders) {
          if (!config.getServerId().equals(order.getServerId()) || !player.getUniqueId().equals(order.getPlayerUuid())) {
            throw new IllegalArgumentException("XPay list returned another server or player's order");
          }
        }
        for (cn.evberen.minecraft.order.Order order : orders) {
          cn.evberen.minecraft.order.OrderSynchronizer.syncOrder(storage, order, config.getCheckInterval());
        }
        poller.trackAll(orders);
        runSync(new Runnable() { @Override public void run() {
          if (!player.isOnline()) return;
          if (orders.isEmpty()) { message(player, "query.empty", "%prefix%&7没有未完成订单。"); return; }
          message(player, "query.header", "%prefix%&6未完成订单：");
          for (cn.evberen.minecraft.order.Order order : orders) showOrder(player, order);
        } });
      }

      @Override public void onFailure(final ApiException exception) {
        tellError(player, exception);
      }
    });
  }

  /**
   * Fetches up to 1,000 active orders. Each is checked for ownership, synced and tracked. Those in
   * PAY_SUCCESS or DELIVERING are handed to delivery with an empty callback, and the count handed
   * over is reported through tell.
   */
  private void receiveAll(final Player player) {
    message(player, "receive.checking", "%prefix%&e正在检查已支付但未完成的订单……");
    api.listActiveOrders(player.getUniqueId(), 1_000, new ApiCallback<List<cn.evberen.minecraft.order.Order>>() {
      @Override public void onSuccess(List<cn.evberen.minecraft.order.Order> orders) {
        int submitted = 0;
        for (cn.evberen.minecraft.order.Order remoteOrder : orders) {
          requireOwned(player, remoteOrder);
          cn.evberen.minecraft.order.OrderSynchronizer.syncOrder(storage, remoteOrder, config.getCheckInterval());
          poller.track(remoteOrder);
          if (remoteOrder.getStatus() == OrderStatus.PAY_SUCCESS
              || remoteOrder.getStatus() == OrderStatus.DELIVERING) {
            delivery.deliver(remoteOrder, new DeliveryHandler.DeliveryCallback() {
              @Override public void onDelivered() { }
            });
            submitted++;
          }
        }
        tell(player, submitted == 0
            ? config.getMessage("receive.empty", "%prefix%&7当前没有可手动收货的已支付订单。")
            : config.getMessage("receive.submitted-many", "%prefix%&a正在补发 %count% 个订单，请稍候。",
            "%count%", String.valueOf(submitted)));
      }

      @Override public void onFailure(ApiException exception) {
        tellError(player, exception);
      }
    });
  }

  private void requireOwned(Player player, cn.evberen.minecraft.order.Order order) {
    // Ownership requires both the server id and the player UUID to match the order, and a mismatch
    // throws SecurityException.
    if (!config.getServerId().equals(order.getServerId()) || !player.getUniqueId().equals(order.getPlayerUuid())) {
      throw new SecurityException("XPay order does not belong to this player");
    }
  }

  private void showOrder(CommandSender sender, cn.evberen.minecraft.order.Order order) {
    message(sender, "order.detail-number", "&7订单号: &f%order%", "%order%", order.getOrderNo());
    message(sender, "order.detail-amount", "&7金额: &f%amount% 元", "%amount%",
        cn.evberen.minecraft.codec.Money.formatAmount(order.getAmount()));
    // compareTo ignores scale, so 10.0 and 10.00 count as equal. The extra payable line appears
    // only when the amounts really differ.
    if (order.getPayableAmount().compareTo(order.getAmount()) != 0) {
      message(sender, "order.detail-payable",
          "&e个人收款码实际应付: &f%amount% 元（请按此金额支付）", "%amount%",
          cn.evberen.minecraft.codec.Money.formatAmount(order.getPayableAmount()));
    }
    message(sender, "order.detail-status", "&7状态: &f%status%", "%status%", statusName(order));
    message(sender, "order.detail-payment", "&7支付方式: %payment%",
        "%payment%", paymentName(order.getPayType()));
  }

  private String paymentName(String payType) {
    // Any value other than "wechat", ignoring case, is shown under the alipay name.
    return "wechat".equalsIgnoreCase(payType)
        ? config.getMessage("payment.wechat-name", "&a微信支付&r")
        : config.getMessage("payment.alipay-name", "&9支付宝支付&r");
  }

  private String statusName(cn.evberen.minecraft.order.Order order) {
    switch (order.getStatus()) {
      case WAIT_PAY: return config.getMessage("status.wait-pay", "等待付款");
      case PAY_SUCCESS: return config.getMessage("status.pay-success", "等待发货");
      case DELIVERING: return config.getMessage("status.delivering", "发货处理中");
      case FINISHED: return config.getMessage("status.finished", "已完成");
      // A failed order shows its fail code in parentheses when one exists. Unlisted statuses fall
      // through to the enum's name.
      case FAILED: return config.getMessage("status.failed", "失败%reason%", "%reason%", order.getFailCode() == null
          ? "" : " (" + order.getFailCode() + ")");
      default: return order.getStatus().name();
    }
  }

  /**
   * Shows each line only under the same permission and menu flags that onCommand and tab
   * completion use. The custom pay-type lines also need the channel to be known.
   */
  private void help(CommandSender sender) {
    message(sender, "help.header", "&6McXPay 充值帮助");
    if (has(sender, "use")) {
      message(sender, "help.menu", "&e/mcxpay menu [玩家]&7 - 打开充值中心箱子菜单");
      if (config.isMenuEnabled("store") && config.isStoreEnabled()) {
        message(sender, "help.store", "&e/mcxpay store [玩家]&7 - 获取服务器商品网站链接");
      }
    }
    if (has(sender, "pay") && config.isMenuEnabled("fixed-amounts")) {
      message(sender, "help.recharge", "&e/mcxpay recharge [玩家]&7 - 打开固定金额充值菜单");
    }
    if (has(sender, "cumulative") && config.isMenuEnabled("cumulative-rewards")) {
      message(sender, "help.rewards", "&e/mcxpay rewards [玩家]&7 - 查看累计充值礼包");
      message(sender, "help.claim", "&e/mcxpay claim <礼包ID> [玩家]&7 - 领取累计充值礼包");
    }
    if (has(sender, "pay")) {
      if (config.isMenuEnabled("gifts")) {
        message(sender, "help.gifts", "&e/mcxpay gifts [玩家]&7 - 查看礼包");
      }
      if (config.isMenuEnabled("gifts") && !availablePaymentChannels.isEmpty()) {
        message(sender, "help.buy", "&e/mcxpay buy <礼包ID> <支付方式> [玩家]&7 - 购买礼包");
      }
      if (config.isMenuEnabled("custom-recharge") && availablePaymentChannels.contains("alipay")) {
        message(sender, "help.alipay", "&e/mcxpay alipay 金额 [玩家]&7 - 支付宝充值");
      }
      if (config.isMenuEnabled("custom-recharge") && availablePaymentChannels.contains("wechat")) {
        message(sender, "help.wechat", "&e/mcxpay wechat 金额 [玩家]&7 - 微信充值");
      }
    }
    if (has(sender, "query")) {
      message(sender, "help.query", "&e/mcxpay query [玩家]&7 - 查询未完成订单");
    }
    if (has(sender, "receive")) {
      message(sender, "help.receive", "&e/mcxpay receive [玩家]&7 - 领取全部已付款未发货订单");
    }
    if (has(sender, "rank")) {
      message(sender, "help.rank", "&e/mcxpay rank [数量]&7 - 查看全服累计充值排行");
    }
    if (hasAdmin(sender, "reload")) {
      message(sender, "help.reload", "&e/mcxpay reload&7 - 重载 McXPay 配置");
    }
    if (hasAdmin(sender, "update")) {
      message(sender, "help.update", "&e/mcxpay update&7 - 下载并校验最新版插件，重启后生效");
    }
    if (hasAdmin(sender, "timesync")) {
      message(sender, "help.timesync", "&e/mcxpay timesync <on|off|status>&7 - 管理签名时间自动校准");
    }
    if (hasAdmin(sender, "total.view")) {
      message(sender, "help.total", "&e/mcxpay total <玩家>&7 - 查询玩家累计充值");
    }
    if (hasAdmin(sender, "total.modify")) {
      message(sender, "help.total-admin", "&e/mcxpay total <add|take|set> <玩家> <金额>&7 - 调整累计充值");
    }
  }

  private void manageTimeSync(CommandSender sender, String[] args) {
    // A bare "timesync" or "status" shows the current state. Only "on" and "off" change anything,
    // and any other word gets the usage line.
    if (args.length == 1 || "status".equalsIgnoreCase(args[1])) {
      showTimeSyncStatus(sender);
      return;
    }
    if (!"on".equalsIgnoreCase(args[1]) && !"off".equalsIgnoreCase(args[1])) {
      message(sender, "timesync.usage", "&c用法: /mcxpay timesync <on|off|status>");
      return;
    }
    boolean enabled = "on".equalsIgnoreCase(args[1]);
    // The switch is applied to the live API client and also written to security.auto-time-sync and
    // saved, so it survives a restart.
    api.setAutoTimeSyncEnabled(enabled);
    plugin.getConfig().set("security.auto-time-sync", enabled);
    plugin.saveConfig();
    message(sender, enabled ? "timesync.enabled" : "timesync.disabled",
        enabled ? "%prefix%&a签名时间自动校准已启用。"
            : "%prefix%&e签名时间自动校准已关闭，已清除当前时间偏移。");
  }

  private void showTimeSyncStatus(CommandSender sender) {
    // Shows whether auto sync is on and the current offset in seconds, both read from the API
    // client.
    String state = api.isAutoTimeSyncEnabled() ? "&a已启用" : "&c已关闭";
    message(sender, "timesync.status", "%prefix%&f自动校准: %state%&7，当前偏移: &f%offset% 秒",
        "%state%", state, "%offset%", Long.toString(api.getServerTimeOffsetSeconds()));
  }

  private static boolean isTimeSyncCommand(String value) {
    return "timesync".equalsIgnoreCase(value) || "校时".equals(value);
  }

  private void tellError(Player player, ApiException exception) {
    // Logs the code, the sanitised message and any request id. The player only sees the mapped
    // text, and %request_id% is blanked.
    plugin.getLogger().warning("XPay API error " + exception.getCode()
        + " message=" + safeErrorMessage(exception.getMessage())
        + (exception.getRequestId() == null ? "" : " request=" + exception.getRequestId()));
    if ("INSUFFICIENT_XCOIN".equals(exception.getCode())) {
      tell(player, config.getMessage("error.insufficient-xcoin",
          "%prefix%&eX币不足，请联系腐竹或服务器管理员。"));
    } else {
      tell(player, config.getMessage("error.request", "%prefix%&c%reason%", "%reason%", friendly(exception),
          "%request_id%", ""));
    }
  }

  /**
   * Maps known error codes to configurable, player-friendly text. Any code starting with
   * WECHAT_V2_ gets one shared message, and unknown codes get the generic temporary message with
   * %code% blanked.
   */
  private String friendly(ApiException exception) {
    if ("NETWORK_ERROR".equals(exception.getCode())) {
      return config.getMessage("error.network", "暂时无法连接支付服务");
    }
    if ("AMOUNT_INVALID".equals(exception.getCode())) {
      return config.getMessage("error.amount", "充值金额不符合要求");
    }
    if ("PAY_TYPE_UNSUPPORTED".equals(exception.getCode())) {
      return config.getMessage("error.pay-type", "不支持该支付方式");
    }
    if ("RATE_LIMITED".equals(exception.getCode())) {
      return config.getMessage("error.rate-limited", "请求过于频繁，请稍后再试");
    }
    if ("PAYMENT_CREATION_PENDING".equals(exception.getCode())) {
      return config.getMessage("error.payment-pending", "支付渠道处理中，请稍后查询订单");
    }
    if ("MERCHANT_PAYMENT_DISABLED".equals(exception.getCode())) {
      return config.getMessage("error.payment-disabled", "当前支付方式暂不可用，请联系服务器管理员");
    }
    if ("PERSONAL_LISTENER_OFFLINE".equals(exception.getCode())) {
      return config.getMessage("error.listener-offline", "当前支付方式暂不可用，请联系服务器管理员");
    }
    // Players never see the gateway's detail text; %detail% is always left empty.
    if ("ALIPAY_PRECREATE_REJECTED".equals(exception.getCode())) {
      return config.getMessage("error.alipay-rejected", "支付服务暂不可用，请稍后重试", "%detail%", "");
    }
    if ("ALIPAY_PRECREATE_UNAVAILABLE".equals(exception.getCode())) {
      return config.getMessage("error.alipay-unavailable", "支付宝接口暂时不可用，请稍后再试");
    }
    if ("MERCHANT_PAYMENT_INVALID".equals(exception.getCode())
        || "ALIPAY_CONFIGURATION_INVALID".equals(exception.getCode())) {
      return config.getMessage("error.alipay-config", "当前支付方式暂不可用，请联系服务器管理员",
          "%detail%", "");
    }
    if (exception.getCode().startsWith("WECHAT_V2_")) {
      return config.getMessage("error.wechat-rejected", "支付服务暂不可用，请稍后重试",
          "%detail%", "");
    }
    if ("ORDER_REDIRECT".equals(exception.getCode())) {
      return config.getMessage("error.order-redirect", "订单已创建，请使用 /mcxpay query 查询");
    }
    return config.getMessage("error.temporary", "支付服务暂不可用，请稍后重试",
        "%code%", "");
  }

  /**
   * Blank input becomes a fixed placeholder text. Otherwise line breaks and tabs become spaces and
   * the result is cut to 160 characters: a 200-character message keeps its first 160.
   */
  private static String safeErrorMessage(String source) {
    if (source == null || source.trim().isEmpty()) return "未提供详细原因";
    String safe = source.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ').trim();
    if (safe.length() > 160) safe = safe.substring(0, 160);
    return safe;
  }

  /**
   * Safe to call from async code because the send is scheduled on the server thread. Nothing is
   * sent when the player has left or the text is empty.
   */
  private void tell(final Player player, final String message) {
    runSync(new Runnable() { @Override public void run() {
      if (player.isOnline() && message != null && !message.isEmpty()) player.sendMessage(message);
    } });
  }

  private void message(CommandSender sender, String key, String fallback, String... replacements) {
    // Sends on the calling thread, so callers in async code use tell instead. A null or empty
    // configured message sends nothing.
    String value = config.getMessage(key, fallback, replacements);
    if (value == null || value.isEmpty()) return;
    // Multi-line messages are split on newlines; empty lines are skipped.
    for (String line : value.split("\\n", -1)) {
      if (!line.isEmpty()) sender.sendMessage(line);
    }
  }

  private void runSync(Runnable runnable) {
    // With no delay given, Bukkit runs the task on the server thread at the next tick.
    plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, runnable);
  }

  /**
   * LOADING_REWARDS has no branch in onMenuClick, so clicks on a loading menu are cancelled and
   * otherwise ignored.
   */
  private enum MenuType { MAIN, AMOUNTS, PAYMENT, GIFTS, GIFT_PAYMENT, LOADING_REWARDS, REWARDS }
  /**
   * Pairs a reward with the claim status read for it, so rendering on the server thread needs no
   * further storage access.
   */
  private static final class RewardEntry {
    private final CumulativeReward reward;
    private final Optional<cn.evberen.minecraft.storage.RewardClaimStatus> claimStatus;

    private RewardEntry(
        CumulativeReward reward,
        Optional<cn.evberen.minecraft.storage.RewardClaimStatus> claimStatus) {
      this.reward = reward;
      this.claimStatus = claimStatus;
    }
  }

  /**
   * Marks an inventory as a McXPay menu and carries its owner and a per-menu id. MenuState copies
   * both, and matchesView compares them.
   */
  private static final class MenuHolder implements InventoryHolder {
    private final UUID ownerId;
    private final UUID menuId;
    private Inventory inventory;

    private MenuHolder(UUID ownerId, UUID menuId) {
      this.ownerId = ownerId;
      this.menuId = menuId;
    }

    @Override
    public Inventory getInventory() { return inventory; }
  }

  /**
   * Per-open-menu data. Only the slot maps that belong to the menu type are filled, and giftId is
   * set only for the gift payment menu.
   */
  private static final class MenuState {
    private final MenuType type;
    private final Inventory inventory;
    private final int page;
    private final BigDecimal amount;
    private final Map<Integer, BigDecimal> amountSlots = new HashMap<>();
    private final Map<Integer, String> paymentSlots = new HashMap<>();
    private final Map<Integer, String> giftSlots = new HashMap<>();
    private final Map<Integer, String> rewardSlots = new HashMap<>();
    private String giftId;
    private final UUID ownerId;
    private final UUID menuId;

    private MenuState(MenuType type, Inventory inventory, int page, BigDecimal amount) {
      this.type = type;
      this.inventory = inventory;
      this.page = page;
      this.amount = amount;
      // Only inventories made by createMenuInventory carry a MenuHolder, so any other inventory is
      // refused here.
      if (!(inventory.getHolder() instanceof MenuHolder)) {
        throw new IllegalArgumentException("McXPay menu inventory is missing its holder");
      }
      MenuHolder holder = (MenuHolder) inventory.getHolder();
      this.ownerId = holder.ownerId;
      this.menuId = holder.menuId;
    }

    /**
     * The viewer must be the owner. The same or an equal inventory matches directly, and otherwise
     * the view's holder must carry this owner and menu id.
     */
    private boolean matchesView(HumanEntity player, Inventory topInventory) {
      if (player == null || topInventory == null || !ownerId.equals(player.getUniqueId())) return false;
      if (topInventory == inventory || topInventory.equals(inventory)) return true;
      if (!(topInventory.getHolder() instanceof MenuHolder)) return false;
      MenuHolder holder = (MenuHolder) topInventory.getHolder();
      return ownerId.equals(holder.ownerId) && menuId.equals(holder.menuId);
    }
  }
}
