/*
 * Stores payment orders, gift orders and purchase reservations, recharge totals and manual
 * adjustments, cumulative reward claims, queued operations, per-command delivery records, log
 * lines and one instance id in a single SQLite file through JDBC. Each public method opens its own
 * connection with openConnection and closes it before returning. Methods with several steps turn
 * off auto-commit so that their reads and writes commit together or not at all. createTables
 * creates the schema that every other method queries, so it runs first. Idempotent inserts use
 * INSERT OR IGNORE, reload the stored row and compare it, and status changes are compare-and-set
 * UPDATEs that report whether exactly one row changed.
 */
package cn.evberen.minecraft.storage;

import cn.evberen.minecraft.codec.Json;
import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

/**
 * SQLite 持久化仓库。
 *
 * <p>该类提供订单、礼包、累计充值、异步操作、Minecraft 命令投递记录、日志及实例元数据的持久化操作。
 * 每次操作都打开独立连接，并以该连接作为事务边界。</p>
 */
public final class SqliteStore implements OrderStore {

    /**
     * Absolute form of the database path. createTables uses its parent directory, and the JDBC URL
     * is built from it.
     */
    private final File databaseFile;
    /**
     * Built once in the constructor and reused by every openConnection call, so each connection
     * targets the same file.
     */
    private final String jdbcUrl;

    /**
     * 创建 SqliteStore，构造时不执行任何 I/O 操作。
     *
     * @param databaseFile 数据库文件路径，传入 null 时抛出 {@link IllegalArgumentException}
     */
    public SqliteStore(File databaseFile) {
        // The constructor does no I/O, so this null check is the only validation it can do before
        // the path is resolved.
        if (databaseFile == null) {
            throw new IllegalArgumentException("databaseFile is required");
        }
        // Resolving to an absolute path here fixes the location against the working directory at
        // construction time, so a later change of working directory cannot move the database.
        this.databaseFile = databaseFile.getAbsoluteFile();
        this.jdbcUrl = "jdbc:sqlite:" + this.databaseFile.getAbsolutePath();
    }

    /**
     * 基于插件数据目录下的 {@code data/xpay.db} 创建 SqliteStore。
     *
     * @param dataFolder 插件数据目录
     * @return SQLite 持久化仓库实例
     */
    public static SqliteStore fromDataFolder(File dataFolder) {
        // For a data folder "plugins/X" this yields "plugins/X/data/xpay.db". The "data" directory
        // is not created here; createTables creates it on first start.
        return new SqliteStore(new File(new File(dataFolder, "data"), "xpay.db"));
    }

    /**
     * 创建数据库目录，执行建表语句并记录 schema 版本 1。
     *
     * <p>启动时将遗留的 {@code EXECUTING} 累计充值奖励领取记录标记为 {@code UNKNOWN}。</p>
     *
     * @throws StorageException 数据库初始化失败时
     */
    @Override
    public void createTables() {
        File parent = databaseFile.getParentFile();
        // mkdirs returns false when the directory already exists, including when another thread
        // creates it between the checks. The final isDirectory call lets that race pass, so only a
        // directory that is still missing raises StorageException.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new StorageException("Cannot create SQLite directory: " + parent);
        }
        try {
            // 加载打包的 SQLite JDBC 驱动。
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException error) {
            throw new StorageException("SQLite JDBC is not bundled", error);
        }
        // All schema statements, the startup recovery update and the version row run in one
        // transaction. SQLite DDL is transactional, so a failure part-way commits nothing and the
        // next start runs the full set again.
        try (Connection connection = openConnection(); Statement statement = connection.createStatement()) {
            connection.setAutoCommit(false);
            for (String sql : SqliteSchema.STATEMENTS) {
                statement.executeUpdate(sql);
            }
            // Flips every reward claim left in EXECUTING by an earlier run to UNKNOWN.
            // cancelRewardClaim and the two mark methods only match EXECUTING rows, so once a
            // claim is UNKNOWN none of them can change or delete it.
            statement.executeUpdate(
                    "UPDATE mcxpay_cumulative_reward_claims SET status='UNKNOWN' WHERE status='EXECUTING'"
            );
            // INSERT OR IGNORE lets this line run on every start: when a constraint rejects the
            // version-1 row, the insert is skipped instead of failing initialization.
            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT OR IGNORE INTO xpay_schema_version(version,installed_time) VALUES(1,?)"
            )) {
                insert.setLong(1, System.currentTimeMillis());
                insert.executeUpdate();
            }
            connection.commit();
        } catch (SQLException error) {
            throw wrapSqlException("initialize SQLite", error);
        }
    }

    private Connection openConnection() throws SQLException {
        // Transactions take the write lock when they begin, so busy_timeout also covers one that
        // reads before it writes; a deferred one would fail at once when another writer got there first.
        Properties properties = new Properties();
        properties.setProperty("transaction_mode", "IMMEDIATE");
        // The transaction_mode property is read by the SQLite JDBC driver when auto-commit is
        // turned off, so methods that stay in auto-commit mode run each statement as its own
        // implicit transaction.
        Connection connection = DriverManager.getConnection(jdbcUrl, properties);
        try (Statement statement = connection.createStatement()) {
            statement.execute("PRAGMA foreign_keys=ON");
            // The timeout is in milliseconds: a connection blocked by another writer waits up to 5
            // seconds before the statement fails with a busy error.
            statement.execute("PRAGMA busy_timeout=5000");
            statement.execute("PRAGMA journal_mode=WAL");
        } catch (SQLException error) {
            connection.close();
            throw error;
        }
        return connection;
    }

    /**
     * 以 {@code order_no} 为键幂等保存支付订单。
     *
     * <p>订单号已存在时，会验证存储行中的 {@code create_idempotency_key} 和 {@code request_fingerprint} 是否一致，
     * 若不同则抛出 {@link StorageException}。</p>
     *
     * @param order 待保存的订单快照
     * @throws StorageException 存在幂等键冲突或数据库异常时
     */
    @Override
    public void saveOrder(PaymentOrder order) {
        // INSERT OR IGNORE means saveOrder never updates an existing order. Later changes go
        // through updateOrderStatus, scheduleNextCheck, prepareDelivery and attachDeliveryToken.
        String sql = "INSERT OR IGNORE INTO xpay_orders(order_no,create_idempotency_key,"
                + "request_fingerprint,server_id,player_uuid,player_name,money,currency,pay_type,status,"
                + "created_time,paid_time,delivered_time,updated_time,last_check_time,next_check_time,version)"
                + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        // Insert, reload and compare share one transaction, so a concurrent save of the same order
        // cannot slip in between the insert and the check.
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                int index = 1;
                statement.setString(index++, order.getOrderNo());
                statement.setString(index++, order.getCreateIdempotencyKey());
                statement.setString(index++, order.getRequestFingerprint());
                statement.setString(index++, order.getServerId());
                statement.setString(index++, order.getPlayerUuid());
                statement.setString(index++, order.getPlayerName());
                // toPlainString keeps the amount out of scientific notation. For example, a money
                // value of 1E+1 is stored as "10", which is the form parseAmount and the SQL CAST
                // read back.
                statement.setString(index++, order.getMoney().toPlainString());
                statement.setString(index++, order.getCurrency());
                statement.setString(index++, order.getPayType());
                statement.setString(index++, order.getStatus().name());
                statement.setLong(index++, order.getCreatedTime());
                bindNullableLong(statement, index++, order.getPaidTime());
                bindNullableLong(statement, index++, order.getDeliveredTime());
                statement.setLong(index++, order.getUpdatedTime());
                bindNullableLong(statement, index++, order.getLastCheckTime());
                bindNullableLong(statement, index++, order.getNextCheckTime());
                // The seventeenth placeholder. The index counter must match the column order in
                // the INSERT text, so a column added to the SQL needs its binding at the same
                // position.
                statement.setLong(index, order.getVersion());
                statement.executeUpdate();
            }
            // Read on the same connection, so it returns the row just inserted or, when the insert
            // was ignored, the row stored earlier. Only the idempotency key and the fingerprint
            // are compared; all other fields of a repeated save are not checked, and the earlier
            // row is kept as it was.
            PaymentOrder existing = loadOrder(connection, order.getOrderNo());
            if (existing == null || !existing.getCreateIdempotencyKey().equals(order.getCreateIdempotencyKey())
                    || !existing.getRequestFingerprint().equals(order.getRequestFingerprint())) {
                // The rollback discards nothing new when the insert was ignored, but it ends the
                // open transaction before the exception leaves the method.
                connection.rollback();
                throw new StorageException("Order idempotency conflict: " + order.getOrderNo());
            }
            connection.commit();
        } catch (SQLException error) {
            throw wrapSqlException("save order", error);
        }
    }

    /**
     * 按订单号查询支付订单。
     *
     * @param orderNo 插件生成的订单号
     * @return 找到时返回 Optional 包含的订单，否则返回 empty
     */
    @Override
    public Optional<PaymentOrder> findOrder(String orderNo) {
        // Runs in auto-commit mode: the single SELECT needs no explicit transaction, and a missing
        // row maps to Optional.empty through loadOrder returning null.
        try (Connection connection = openConnection()) {
            return Optional.ofNullable(loadOrder(connection, orderNo));
        } catch (SQLException error) {
            throw wrapSqlException("get order", error);
        }
    }

    /**
     * 基于预期状态和乐观锁版本执行订单原子更新。
     *
     * @param orderNo 订单号
     * @param expectedStatus 预期当前状态
     * @param expectedVersion 预期版本号
     * @param newStatus 新状态
     * @param paidTime 支付完成时间（可为 null，使用 COALESCE 保留原值）
     * @param deliveredTime 发货完成时间（可为 null，使用 COALESCE 保留原值）
     * @param failStage 失败阶段
     * @param failCode 失败原因
     * @return {@code true} 表示变更成功
     * @throws StorageException 数据库操作异常时
     */
    @Override
    public boolean updateOrderStatus(String orderNo, OrderStatus expectedStatus, long expectedVersion,
                                     OrderStatus newStatus, Long paidTime, Long deliveredTime,
                                     String failStage, String failCode) {
        // Compare-and-set on both status and version. For example, with the order at WAIT_PAY
        // version 3, a call expecting WAIT_PAY and 3 sets the new status and version 4 and returns
        // true. A second call still expecting version 3 matches no row and returns false.
        String sql = "UPDATE xpay_orders SET status=?,paid_time=COALESCE(?,paid_time),"
                + "delivered_time=COALESCE(?,delivered_time),fail_stage=?,fail_code=?,"
                + "updated_time=?,version=version+1 WHERE order_no=? AND status=? AND version=?";
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, newStatus.name());
            // COALESCE keeps the stored timestamp when null is bound, so this method can set
            // paid_time or delivered_time but never clear them. fail_stage and fail_code, bound
            // next, are overwritten even with null.
            bindNullableLong(statement, 2, paidTime);
            bindNullableLong(statement, 3, deliveredTime);
            statement.setString(4, failStage);
            statement.setString(5, failCode);
            statement.setLong(6, System.currentTimeMillis());
            statement.setString(7, orderNo);
            statement.setString(8, expectedStatus.name());
            statement.setLong(9, expectedVersion);
            return statement.executeUpdate() == 1;
        } catch (SQLException error) {
            throw wrapSqlException("update order status", error);
        }
    }

    /**
     * 记录轮询尝试并设置下一次轮询时间。
     *
     * <p>仅当订单处于 {@code WAIT_PAY} 状态时执行更新。</p>
     *
     * @param orderNo 订单号
     * @param lastCheckTime 本次轮询完成时间（毫秒时间戳）
     * @param nextCheckTime 下次轮询计划时间（毫秒时间戳）
     * @throws StorageException 数据库操作异常时
     */
    @Override
    public void scheduleNextCheck(String orderNo, long lastCheckTime, long nextCheckTime) {
        // When the order has left WAIT_PAY, the update matches no row and the call quietly does
        // nothing. The version is not bumped, so a caller that later uses updateOrderStatus with
        // the version it read still matches.
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE xpay_orders SET last_check_time=?,next_check_time=?,updated_time=? "
                             + "WHERE order_no=? AND status='WAIT_PAY'")) {
            statement.setLong(1, lastCheckTime);
            statement.setLong(2, nextCheckTime);
            statement.setLong(3, System.currentTimeMillis());
            statement.setString(4, orderNo);
            statement.executeUpdate();
        } catch (SQLException error) {
            throw wrapSqlException("update poll schedule", error);
        }
    }

    /**
     * 有界查询：找出到期需要轮询的未支付订单，以及已支付或发货中的订单（优先返回）。
     *
     * @param now 当前毫秒时间戳
     * @param limit 最大返回记录数
     * @return 需要处理的订单列表
     * @throws IllegalArgumentException limit 非法时
     * @throws StorageException 数据库异常时
     */
    @Override
    public List<PaymentOrder> findOrdersDueForCheck(long now, int limit) {
        // A limit outside 1..1000 throws before any connection is opened.
        checkLimit(limit);
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT * FROM xpay_orders WHERE "
                             + "(status='WAIT_PAY' AND (next_check_time IS NULL OR next_check_time<=?)) "
                             + "OR status IN ('PAY_SUCCESS','DELIVERING') "
                             + "ORDER BY CASE WHEN status IN ('PAY_SUCCESS','DELIVERING') THEN 0 ELSE 1 END,"
                             + "created_time LIMIT ?")) {
            statement.setLong(1, now);
            statement.setInt(2, limit);
            return queryOrders(statement);
        } catch (SQLException error) {
            throw wrapSqlException("list due orders", error);
        }
    }

    /**
     * 按创建时间降序，查询指定玩家的待支付、已支付及发货中订单。
     *
     * @param playerUuid 玩家 UUID
     * @param limit 最大返回记录数
     * @return 待处理订单列表
     * @throws StorageException 查询失败时
     */
    @Override
    public List<PaymentOrder> findOrdersByPlayer(String playerUuid, int limit) {
        checkLimit(limit);
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT * FROM xpay_orders WHERE player_uuid=? "
                             + "AND status IN ('WAIT_PAY','PAY_SUCCESS','DELIVERING') "
                             + "ORDER BY created_time DESC LIMIT ?")) {
            // Lowercased with Locale.ROOT so the case mapping does not depend on the server
            // locale. The match only finds rows whose player_uuid was stored in lower case,
            // because saveOrder stores the UUID exactly as given.
            statement.setString(1, playerUuid.toLowerCase(Locale.ROOT));
            statement.setInt(2, limit);
            return queryOrders(statement);
        } catch (SQLException error) {
            throw wrapSqlException("list player orders", error);
        }
    }

    /**
     * 统计玩家当前处于 {@code WAIT_PAY} 状态的订单数量。
     *
     * @param playerUuid 玩家 UUID
     * @return 待支付订单数量
     * @throws StorageException 查询失败时
     */
    @Override
    public int countOrdersForPlayer(String playerUuid) {
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT COUNT(*) FROM xpay_orders WHERE player_uuid=? AND status='WAIT_PAY'"
             )
        ) {
            // normalizePlayerUuid also rejects a null or blank UUID with IllegalArgumentException
            // before the query runs.
            statement.setString(1, normalizePlayerUuid(playerUuid));
            try (ResultSet rows = statement.executeQuery()) {
                // COUNT(*) always yields one row, so the zero branch only guards against an empty
                // result set.
                return rows.next() ? rows.getInt(1) : 0;
            }
        } catch (SQLException error) {
            throw wrapSqlException("count player pending orders", error);
        }
    }

    /**
     * 幂等保存礼包订单快照，包括命令列表。
     *
     * @param gift 礼包快照
     * @throws StorageException 存在冲突或数据库异常时
     */
    @Override
    public void saveGiftOrder(GiftSnapshot gift) {
        // The command list is wrapped under a "commands" key. loadGiftOrder reads that same key
        // back, so both sides must change together.
        Map<String, Object> snapshot = new LinkedHashMap<String, Object>();
        snapshot.put("commands", gift.getCommands());
        String json = Json.toJson(snapshot);
        String sql = "INSERT OR IGNORE INTO mcxpay_gift_orders(order_no,player_uuid,gift_id,gift_name,price,"
                + "commands_json,created_time) VALUES(?,?,?,?,?,?,?)";
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, gift.getOrderNo());
                // Player UUID and gift id are stored in lower case, which is the form
                // countCompletedGiftPurchases and reserveGiftPurchase use when they count rows.
                statement.setString(2, gift.getPlayerUuid().toLowerCase(Locale.ROOT));
                statement.setString(3, gift.getGiftId().toLowerCase(Locale.ROOT));
                statement.setString(4, gift.getGiftName());
                statement.setString(5, gift.getPrice().toPlainString());
                statement.setString(6, json);
                statement.setLong(7, gift.getCreatedTime());
                statement.executeUpdate();
            }
            // Player and gift are compared ignoring case because the stored copies are lowercased.
            // Commands are compared with List.equals, so the same commands in a different order
            // count as a conflict. Name, price and created time are not compared.
            GiftSnapshot stored = loadGiftOrder(connection, gift.getOrderNo());
            if (stored == null || !stored.getPlayerUuid().equalsIgnoreCase(gift.getPlayerUuid())
                    || !stored.getGiftId().equalsIgnoreCase(gift.getGiftId())
                    || !stored.getCommands().equals(gift.getCommands())) {
                connection.rollback();
                throw new StorageException("Gift order conflict: " + gift.getOrderNo());
            }
            connection.commit();
        } catch (SQLException error) {
            throw wrapSqlException("save gift order", error);
        }
    }

    /**
     * 按订单号查询礼包快照。
     *
     * @param orderNo 订单号
     * @return 找到时返回 Optional 包含的礼包快照
     */
    @Override
    public Optional<GiftSnapshot> findGiftOrder(String orderNo) {
        try (Connection connection = openConnection()) {
            return Optional.ofNullable(loadGiftOrder(connection, orderNo));
        } catch (SQLException error) {
            throw wrapSqlException("get gift order", error);
        }
    }

    /**
     * 统计指定玩家处于待支付、已支付、发货中或已完成订单中的礼包数量。
     *
     * @param playerUuid 玩家 UUID
     * @param giftId 礼包 ID
     * @return 购买次数
     */
    @Override
    public int countCompletedGiftPurchases(String playerUuid, String giftId) {
        // The join counts only gift orders that have a matching payment order, and only while that
        // order is unpaid, paid, delivering or finished. A gift order whose payment order has any
        // other status no longer counts toward the player's total.
        String sql = "SELECT COUNT(*) FROM mcxpay_gift_orders g JOIN xpay_orders o "
                + "ON o.order_no=g.order_no WHERE g.player_uuid=? AND g.gift_id=? "
                + "AND o.status IN ('WAIT_PAY','PAY_SUCCESS','DELIVERING','FINISHED')";
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerUuid.toLowerCase(Locale.ROOT));
            statement.setString(2, giftId.toLowerCase(Locale.ROOT));
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? rows.getInt(1) : 0;
            }
        } catch (SQLException error) {
            throw wrapSqlException("count completed player gift purchases", error);
        }
    }

    /**
     * 在同一事务内清理已过期的未关联预留，校验同一请求 ID 的已有预留，
     * 并在未超出玩家购买上限时写入新的预留。
     *
     * @param reservation 礼包购买预留请求
     * @param playerPurchaseLimit 玩家购买上限（-1 表示不限制）
     * @return {@code true} 表示预留已存在或创建成功，{@code false} 表示已达上限
     * @throws StorageException 预留冲突或数据库异常时
     */
    @Override
    public synchronized boolean reserveGiftPurchase(
            GiftReservation reservation,
            int playerPurchaseLimit
    ) {
        // synchronized makes calls on this instance run one at a time, and the IMMEDIATE
        // transaction holds the write lock for the whole check-then-insert against other
        // connections.
        if (reservation == null) {
            throw new IllegalArgumentException("reservation is required");
        }
        // Accepted values are -1, meaning no limit, or any positive number. Zero and values below
        // -1 are rejected before any database work.
        if (playerPurchaseLimit == 0 || playerPurchaseLimit < -1) {
            throw new IllegalArgumentException("playerPurchaseLimit must be -1 or positive");
        }
        String playerUuid = reservation.getPlayerUuid().toLowerCase(Locale.ROOT);
        String giftId = reservation.getGiftId().toLowerCase(Locale.ROOT);
        // A single timestamp drives both the cleanup and the count of live reservations, so a
        // reservation cannot be deleted as expired yet still be counted as live.
        long now = System.currentTimeMillis();
        Map<String, Object> snapshot = new LinkedHashMap<String, Object>();
        snapshot.put("commands", reservation.getCommands());
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);
            // Expired reservations that were never linked to an order are deleted first so they
            // stop counting toward the limit. Linked ones stay because their order_no is set.
            try (PreparedStatement clean = connection.prepareStatement(
                    "DELETE FROM mcxpay_gift_reservations WHERE order_no IS NULL AND expire_time<=?"
            )) {
                clean.setLong(1, now);
                clean.executeUpdate();
            }
            // A repeated call with the same request id returns true without counting again,
            // provided player, gift and price match. The price is compared with compareTo, so 5.0
            // and 5.00 are treated as equal.
            try (PreparedStatement existing = connection.prepareStatement(
                    "SELECT player_uuid,gift_id,price FROM mcxpay_gift_reservations "
                            + "WHERE request_id=?"
            )) {
                existing.setString(1, reservation.getRequestId());
                try (ResultSet row = existing.executeQuery()) {
                    if (row.next()) {
                        boolean matches = playerUuid.equalsIgnoreCase(row.getString(1))
                                && giftId.equalsIgnoreCase(row.getString(2))
                                && reservation.getPrice()
                                .compareTo(parseAmount(row.getString(3))) == 0;
                        if (!matches) {
                            connection.rollback();
                            throw new StorageException("Gift reservation conflict: "
                                    + reservation.getRequestId());
                        }
                        // The commit keeps the expired-row cleanup even though nothing new is
                        // inserted.
                        connection.commit();
                        return true;
                    }
                }
            }
            // current adds purchases that already have an order to unexpired reservations that
            // have none yet. For example, with limit 2, one FINISHED gift order and one live
            // reservation give current 2, and the call returns false.
            if (playerPurchaseLimit != -1) {
                int current = 0;
                try (PreparedStatement count = connection.prepareStatement(
                        "SELECT COUNT(*) FROM mcxpay_gift_orders g JOIN xpay_orders o "
                                + "ON o.order_no=g.order_no WHERE g.player_uuid=? "
                                + "AND g.gift_id=? AND o.status IN "
                                + "('WAIT_PAY','PAY_SUCCESS','DELIVERING','FINISHED')"
                )) {
                    count.setString(1, playerUuid);
                    count.setString(2, giftId);
                    try (ResultSet row = count.executeQuery()) {
                        if (row.next()) {
                            current = row.getInt(1);
                        }
                    }
                }
                try (PreparedStatement reserved = connection.prepareStatement(
                        "SELECT COUNT(*) FROM mcxpay_gift_reservations "
                                + "WHERE player_uuid=? AND gift_id=? "
                                + "AND order_no IS NULL AND expire_time>?"
                )) {
                    reserved.setString(1, playerUuid);
                    reserved.setString(2, giftId);
                    reserved.setLong(3, now);
                    try (ResultSet row = reserved.executeQuery()) {
                        if (row.next()) {
                            current += row.getInt(1);
                        }
                    }
                }
                // The rollback also undoes the expired-reservation cleanup from the start of this
                // transaction.
                if (current >= playerPurchaseLimit) {
                    connection.rollback();
                    return false;
                }
            }
            // The reservation starts unlinked with order_no NULL. Until completeGiftReservation
            // links it, it counts toward the limit only while its expire_time is later than now.
            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO mcxpay_gift_reservations(request_id,player_uuid,"
                            + "player_name,gift_id,gift_name,price,commands_json,"
                            + "created_time,expire_time,order_no) VALUES(?,?,?,?,?,?,?,?,?,NULL)"
            )) {
                insert.setString(1, reservation.getRequestId());
                insert.setString(2, playerUuid);
                insert.setString(3, reservation.getPlayerName());
                insert.setString(4, giftId);
                insert.setString(5, reservation.getGiftName());
                insert.setString(6, reservation.getPrice().toPlainString());
                insert.setString(7, Json.toJson(snapshot));
                insert.setLong(8, reservation.getCreatedTime());
                insert.setLong(9, reservation.getExpireTime());
                insert.executeUpdate();
            }
            connection.commit();
            return true;
        } catch (SQLException error) {
            throw wrapSqlException("reserve gift purchase", error);
        }
    }

    /**
     * 在单个事务中保存礼包订单快照，并将预留关联到该订单。
     *
     * @param requestId 支付请求 ID
     * @param gift 礼包快照
     * @throws StorageException 预留不存在或冲突时
     */
    @Override
    public synchronized void completeGiftReservation(String requestId, GiftSnapshot gift) {
        // synchronized orders completions on this instance against reservations, and the whole
        // check-insert-link sequence runs in one IMMEDIATE transaction.
        if (requestId == null || requestId.trim().isEmpty() || gift == null) {
            throw new IllegalArgumentException("reservation and gift order are required");
        }
        Map<String, Object> snapshot = new LinkedHashMap<String, Object>();
        snapshot.put("commands", gift.getCommands());
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);
            // The reservation must exist and agree with the gift on player, gift id and price. It
            // must also be unlinked or already linked to this same order, which lets a repeated
            // completion for the same order succeed.
            try (PreparedStatement existing = connection.prepareStatement(
                    "SELECT player_uuid,gift_id,price,order_no FROM mcxpay_gift_reservations "
                            + "WHERE request_id=?"
            )) {
                existing.setString(1, requestId);
                try (ResultSet row = existing.executeQuery()) {
                    if (!row.next()) {
                        connection.rollback();
                        throw new StorageException("Gift reservation not found: " + requestId);
                    }
                    String linkedOrder = row.getString(4);
                    boolean matches = gift.getPlayerUuid().equalsIgnoreCase(row.getString(1))
                            && gift.getGiftId().equalsIgnoreCase(row.getString(2))
                            && gift.getPrice().compareTo(parseAmount(row.getString(3))) == 0
                            && (linkedOrder == null || linkedOrder.equals(gift.getOrderNo()));
                    if (!matches) {
                        connection.rollback();
                        throw new StorageException("Gift reservation completion conflict: "
                                + requestId);
                    }
                }
            }
            // The gift order is written the same way saveGiftOrder writes it: lowercased keys,
            // commands under the "commands" key, and INSERT OR IGNORE followed by a comparison
            // with the stored row.
            try (PreparedStatement insertGift = connection.prepareStatement(
                    "INSERT OR IGNORE INTO mcxpay_gift_orders(order_no,player_uuid,gift_id,"
                            + "gift_name,price,commands_json,created_time) VALUES(?,?,?,?,?,?,?)"
            )) {
                insertGift.setString(1, gift.getOrderNo());
                insertGift.setString(2, gift.getPlayerUuid().toLowerCase(Locale.ROOT));
                insertGift.setString(3, gift.getGiftId().toLowerCase(Locale.ROOT));
                insertGift.setString(4, gift.getGiftName());
                insertGift.setString(5, gift.getPrice().toPlainString());
                insertGift.setString(6, Json.toJson(snapshot));
                insertGift.setLong(7, gift.getCreatedTime());
                insertGift.executeUpdate();
            }
            GiftSnapshot storedGift = loadGiftOrder(connection, gift.getOrderNo());
            if (storedGift == null
                    || !storedGift.getPlayerUuid().equalsIgnoreCase(gift.getPlayerUuid())
                    || !storedGift.getGiftId().equalsIgnoreCase(gift.getGiftId())
                    || !storedGift.getCommands().equals(gift.getCommands())) {
                connection.rollback();
                throw new StorageException("Gift order conflict: " + gift.getOrderNo());
            }
            // The guard on order_no means the link succeeds only when the reservation is unlinked
            // or already points at this order. Once linked, the reservation is skipped by expiry
            // cleanup, by releaseGiftReservation and by the live-reservation count.
            try (PreparedStatement link = connection.prepareStatement(
                    "UPDATE mcxpay_gift_reservations SET order_no=? WHERE request_id=? "
                            + "AND (order_no IS NULL OR order_no=?)"
            )) {
                link.setString(1, gift.getOrderNo());
                link.setString(2, requestId);
                link.setString(3, gift.getOrderNo());
                if (link.executeUpdate() != 1) {
                    connection.rollback();
                    throw new StorageException("Gift reservation completion was rejected: "
                            + requestId);
                }
            }
            connection.commit();
        } catch (SQLException error) {
            throw wrapSqlException("complete gift reservation", error);
        }
    }

    /**
     * 删除尚未关联订单的礼包预留；请求 ID 为空时不做任何操作。
     *
     * @param requestId 支付请求 ID
     * @throws StorageException 数据库操作异常时
     */
    @Override
    public void releaseGiftReservation(String requestId) {
        // A null or blank request id returns at once, so callers can release without checking
        // first.
        if (requestId == null || requestId.trim().isEmpty()) {
            return;
        }
        // Only unlinked reservations are deleted, so releasing after a completion leaves the
        // linked row in place. The row count is not reported, and a request id with no row is not
        // an error.
        try (Connection connection = openConnection();
             PreparedStatement delete = connection.prepareStatement(
                     "DELETE FROM mcxpay_gift_reservations WHERE request_id=? AND order_no IS NULL"
             )
        ) {
            delete.setString(1, requestId);
            delete.executeUpdate();
        } catch (SQLException error) {
            throw wrapSqlException("release gift reservation", error);
        }
    }

    /**
     * 汇总玩家历史已支付充值订单金额与管理员手动调整值。
     *
     * @param playerUuid 玩家 UUID
     * @return 玩家累计充值金额
     * @throws IllegalArgumentException 玩家 UUID 为空时
     * @throws StorageException 查询失败时
     */
    @Override
    public BigDecimal sumRechargeTotal(String playerUuid) {
        // Unlike findOrdersByPlayer, this rejects a null or blank UUID itself before it opens a
        // connection.
        if (playerUuid == null || playerUuid.trim().isEmpty()) {
            throw new IllegalArgumentException("playerUuid is required");
        }
        try (Connection connection = openConnection()) {
            // Runs without an explicit transaction: the two SELECTs inside sumRecharge each run in
            // auto-commit mode.
            return sumRecharge(connection, playerUuid.toLowerCase(Locale.ROOT));
        } catch (SQLException error) {
            throw wrapSqlException("get player recharge total", error);
        }
    }

    /**
     * Builds the top-up leaderboard. Paid-order sums and adjustment sums are grouped per player
     * UUID in SQL and merged into per-player accumulators keyed by the lowercased UUID. Only
     * positive totals are kept; they are sorted by amount descending and then by name ignoring
     * case, and the list is cut to limit.
     */
    @Override
    public List<RechargeRankEntry> listRechargeRanking(int limit) {
        checkLimit(limit);
        Map<String, PlayerTotal> totals = new LinkedHashMap<String, PlayerTotal>();
        // Only orders with paid_time set count, whatever their current status, which matches what
        // sumRecharge adds for a single player.
        String orderSql = "SELECT player_uuid,MAX(player_name),SUM(CAST(money AS NUMERIC)) "
                + "FROM xpay_orders WHERE paid_time IS NOT NULL GROUP BY player_uuid";
        String adjustmentSql = "SELECT player_uuid,MAX(player_name),SUM(CAST(delta AS NUMERIC)) "
                + "FROM mcxpay_recharge_adjustments GROUP BY player_uuid";
        try (Connection connection = openConnection()) {
            try (
                    PreparedStatement orders = connection.prepareStatement(orderSql);
                    ResultSet rows = orders.executeQuery()
            ) {
                while (rows.next()) {
                    PlayerTotal total = getOrCreateTotal(
                            totals,
                            rows.getString(1),
                            rows.getString(2)
                    );
                    // The SQL sum arrives as a string and is parsed into a BigDecimal, and a null
                    // sum becomes zero. This loop assigns the total; the adjustment loop below
                    // adds to it.
                    total.totalAmount = parseAmount(rows.getString(3));
                }
            }
            try (
                    PreparedStatement adjustments = connection.prepareStatement(adjustmentSql);
                    ResultSet rows = adjustments.executeQuery()
            ) {
                while (rows.next()) {
                    PlayerTotal total = getOrCreateTotal(
                            totals,
                            rows.getString(1),
                            rows.getString(2)
                    );
                    // The name from the adjustment rows replaces any name taken from the orders,
                    // so a player with both kinds of row is listed under the adjustment name.
                    total.playerName = rows.getString(2);
                    total.totalAmount = total.totalAmount
                            .add(parseAmount(rows.getString(3)));
                }
            }
        } catch (SQLException error) {
            throw wrapSqlException("list player recharge ranking", error);
        }
        List<RechargeRankEntry> values = new ArrayList<RechargeRankEntry>();
        for (PlayerTotal total : totals.values()) {
            // Totals of zero or below are left out. For example, a player with 10 paid and a -10
            // adjustment does not appear.
            if (total.totalAmount.signum() > 0) {
                values.add(new RechargeRankEntry(
                        total.playerUuid,
                        total.playerName,
                        total.totalAmount
                ));
            }
        }
        // Ranks by amount descending, then by name ignoring case. For example, A at 50, b at 50
        // and C at 20 rank A, b, C.
        Collections.sort(values, new Comparator<RechargeRankEntry>() {
            @Override
            public int compare(RechargeRankEntry left, RechargeRankEntry right) {
                int byAmount = right.getTotal().compareTo(left.getTotal());
                if (byAmount != 0) {
                    return byAmount;
                }
                return left.getPlayerName().compareToIgnoreCase(right.getPlayerName());
            }
        });
        // The sublist is copied into a new ArrayList so the returned list does not share storage
        // with the full list.
        return values.size() <= limit
                ? values
                : new ArrayList<RechargeRankEntry>(values.subList(0, limit));
    }

    /**
     * Validates the input, then reads the current total, derives a signed delta and records that
     * delta as an adjustment row, all in one transaction. The method returns the new total.
     * synchronized together with the IMMEDIATE write lock keeps a concurrent adjustment from
     * reading the same starting total.
     */
    @Override
    public synchronized BigDecimal adjustPlayerRechargeTotal(
            String playerUuid,
            String playerName,
            BigDecimal amount,
            RechargeOperation operation,
            String operator
    ) {
        if (playerUuid == null || playerUuid.trim().isEmpty()
                || playerName == null || playerName.trim().isEmpty()) {
            throw new IllegalArgumentException("player identity is required");
        }
        // amount must be zero or more. The sign comes from the operation, and TAKE negates the
        // amount below.
        if (amount == null || amount.signum() < 0) {
            throw new IllegalArgumentException("amount must not be negative");
        }
        if (operation == null || operator == null || operator.trim().isEmpty()) {
            throw new IllegalArgumentException("adjustment metadata is required");
        }
        String normalizedUuid = playerUuid.toLowerCase(Locale.ROOT);
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);
            // Read inside the write transaction, so the delta is based on the same total the
            // insert will change.
            BigDecimal current = sumRecharge(connection, normalizedUuid);
            BigDecimal delta;
            if (operation == RechargeOperation.ADD) {
                delta = amount;
            } else if (operation == RechargeOperation.TAKE) {
                delta = amount.negate();
            } else {
                // 其余操作将累计充值直接设为指定金额
                delta = amount.subtract(current);
            }
            // Worked cases: with current 30, ADD 20 gives 50, SET 100 records a delta of 70, and
            // TAKE 40 gives -10, which is rejected. The rejection rolls back and throws
            // IllegalArgumentException instead of StorageException.
            BigDecimal total = current.add(delta);
            if (total.signum() < 0) {
                connection.rollback();
                throw new IllegalArgumentException("累计充值不能小于 0");
            }
            // A zero delta, as from ADD 0 or SET to the current value, writes no row, and the
            // method still returns the current total.
            if (delta.signum() != 0) {
                try (PreparedStatement insert = connection.prepareStatement(
                        "INSERT INTO mcxpay_recharge_adjustments(player_uuid,player_name,"
                                + "delta,operation,operator,created_time) VALUES(?,?,?,?,?,?)"
                )) {
                    insert.setString(1, normalizedUuid);
                    insert.setString(2, playerName);
                    // The delta is stored, not the target, so sumRecharge and the ranking only
                    // need to add up the rows.
                    insert.setString(3, delta.toPlainString());
                    insert.setString(4, operation.name());
                    insert.setString(5, operator);
                    insert.setLong(6, System.currentTimeMillis());
                    insert.executeUpdate();
                }
            }
            connection.commit();
            return total;
        } catch (SQLException error) {
            throw wrapSqlException("adjust player recharge total", error);
        }
    }

    /**
     * 查询累计充值里程碑的持久化领奖状态。
     *
     * @param playerUuid 玩家 UUID
     * @param rewardId 累计充值里程碑 ID
     * @return 领奖状态
     */
    @Override
    public Optional<RewardClaimStatus> findClaimByKey(
            String playerUuid, String rewardId
    ) {
        // Keys are normalized the same way beginRewardClaim stores them, so lookups match
        // regardless of the input's letter case.
        String sql = "SELECT status FROM mcxpay_cumulative_reward_claims "
                + "WHERE player_uuid=? AND reward_id=?";
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)
        ) {
            statement.setString(1, normalizePlayerUuid(playerUuid));
            statement.setString(2, normalizeRewardId(rewardId));
            try (ResultSet row = statement.executeQuery()) {
                if (!row.next()) {
                    return Optional.empty();
                }
                // Enum.valueOf throws IllegalArgumentException if the stored text is not a
                // RewardClaimStatus constant, and that exception is not wrapped in
                // StorageException.
                return Optional.of(RewardClaimStatus.valueOf(row.getString(1)));
            }
        } catch (SQLException error) {
            throw wrapSqlException("get cumulative reward claim", error);
        }
    }

    /**
     * 以 {@code EXECUTING} 状态持久化累计充值奖励领取记录及其命令列表。
     *
     * @param playerUuid 玩家 UUID
     * @param playerName 玩家名称
     * @param rewardId 奖励 ID
     * @param rewardName 奖励名称
     * @param requiredTotal 所需累计充值总额
     * @param commands 奖励命令列表
     * @return {@code true} 表示记录为首次写入
     */
    @Override
    public boolean beginRewardClaim(String playerUuid, String playerName,
                                    String rewardId, String rewardName,
                                    BigDecimal requiredTotal, List<String> commands) {
        Map<String, Object> snapshot = new LinkedHashMap<String, Object>();
        snapshot.put("commands", commands);
        // A single statement in auto-commit mode. When the insert is ignored, executeUpdate
        // reports 0 and the method returns false, leaving the existing row and its status
        // unchanged.
        String sql = "INSERT OR IGNORE INTO mcxpay_cumulative_reward_claims("
                + "player_uuid,reward_id,player_name,reward_name,required_total,"
                + "status,commands_json,created_time) VALUES(?,?,?,?,?,'EXECUTING',?,?)";
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)
        ) {
            statement.setString(1, normalizePlayerUuid(playerUuid));
            statement.setString(2, normalizeRewardId(rewardId));
            statement.setString(3, playerName);
            statement.setString(4, rewardName);
            // Stored as a plain decimal string in the same form the other amount columns use.
            statement.setString(5, requiredTotal.toPlainString());
            statement.setString(6, Json.toJson(snapshot));
            statement.setLong(7, System.currentTimeMillis());
            return statement.executeUpdate() == 1;
        } catch (SQLException error) {
            throw wrapSqlException("begin cumulative reward claim", error);
        }
    }

    /**
     * 标记累计充值奖励已确认领取。
     *
     * @param playerUuid 玩家 UUID
     * @param rewardId 奖励 ID
     * @return {@code true} 表示更新成功
     */
    @Override
    public boolean markRewardClaimed(String playerUuid, String rewardId) {
        // Sets completed_time to the current time, and only moves a claim that is still EXECUTING.
        return updateRewardClaimStatus(playerUuid, rewardId, "CLAIMED", true);
    }

    /**
     * 删除仍处于 {@code EXECUTING} 状态的领取记录。
     *
     * @param playerUuid 玩家 UUID
     * @param rewardId 奖励 ID
     * @return {@code true} 表示记录已删除
     */
    @Override
    public boolean cancelRewardClaim(String playerUuid, String rewardId) {
        // Only EXECUTING rows are deleted, so CLAIMED and UNKNOWN claims stay. After a successful
        // cancel, a later beginRewardClaim can insert the claim again.
        String sql = "DELETE FROM mcxpay_cumulative_reward_claims "
                + "WHERE player_uuid=? AND reward_id=? AND status='EXECUTING'";
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)
        ) {
            statement.setString(1, normalizePlayerUuid(playerUuid));
            statement.setString(2, normalizeRewardId(rewardId));
            return statement.executeUpdate() == 1;
        } catch (SQLException error) {
            throw wrapSqlException("cancel cumulative reward claim", error);
        }
    }

    /**
     * 将 {@code EXECUTING} 状态的累计充值奖励领取记录标记为 {@code UNKNOWN}。
     *
     * @param playerUuid 玩家 UUID
     * @param rewardId 奖励 ID
     * @return {@code true} 表示更新成功
     */
    @Override
    public boolean markRewardClaimUnknown(String playerUuid, String rewardId) {
        // completed_time is set to NULL rather than to a time, which tells these rows apart from
        // claimed ones.
        return updateRewardClaimStatus(playerUuid, rewardId, "UNKNOWN", false);
    }

    /**
     * Shared by the claimed and unknown transitions. The EXECUTING guard means each claim leaves
     * EXECUTING at most once, and false means it was missing or had already moved on.
     */
    private boolean updateRewardClaimStatus(String playerUuid, String rewardId,
                                            String status, boolean completed) {
        String sql = "UPDATE mcxpay_cumulative_reward_claims SET status=?,"
                + "completed_time=? WHERE player_uuid=? AND reward_id=? "
                + "AND status='EXECUTING'";
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)
        ) {
            statement.setString(1, status);
            if (completed) {
                statement.setLong(2, System.currentTimeMillis());
            } else {
                statement.setNull(2, Types.BIGINT);
            }
            statement.setString(3, normalizePlayerUuid(playerUuid));
            statement.setString(4, normalizeRewardId(rewardId));
            return statement.executeUpdate() == 1;
        } catch (SQLException error) {
            throw wrapSqlException("update cumulative reward claim", error);
        }
    }

    /**
     * Null or blank input is rejected and anything else is lowercased with Locale.ROOT, so stored
     * keys and lookup keys always use the same case.
     */
    private static String normalizePlayerUuid(String playerUuid) {
        if (playerUuid == null || playerUuid.trim().isEmpty()) {
            throw new IllegalArgumentException("playerUuid is required");
        }
        return playerUuid.toLowerCase(Locale.ROOT);
    }

    /**
     * Same rule as the UUID: blank ids are rejected, and ids are lowercased so that "VIP" and
     * "vip" refer to one reward.
     */
    private static String normalizeRewardId(String rewardId) {
        if (rewardId == null || rewardId.trim().isEmpty()) {
            throw new IllegalArgumentException("rewardId is required");
        }
        return rewardId.toLowerCase(Locale.ROOT);
    }

    /**
     * Adds the amounts in Java with BigDecimal rather than with SQL SUM, so the decimals stay
     * exact. For example, paid orders of 10.00 and 5.5 plus an adjustment of -3 give 12.50. An
     * order counts once paid_time is set, whatever its current status.
     */
    private BigDecimal sumRecharge(
            Connection connection,
            String playerUuid
    ) throws SQLException {
        BigDecimal total = BigDecimal.ZERO;
        try (PreparedStatement orders = connection.prepareStatement(
                "SELECT money FROM xpay_orders WHERE player_uuid=? "
                        + "AND paid_time IS NOT NULL"
        )) {
            orders.setString(1, playerUuid);
            try (ResultSet rows = orders.executeQuery()) {
                while (rows.next()) {
                    total = total.add(parseAmount(rows.getString(1)));
                }
            }
        }
        try (PreparedStatement adjustments = connection.prepareStatement(
                "SELECT delta FROM mcxpay_recharge_adjustments WHERE player_uuid=?"
        )) {
            adjustments.setString(1, playerUuid);
            try (ResultSet rows = adjustments.executeQuery()) {
                while (rows.next()) {
                    total = total.add(parseAmount(rows.getString(1)));
                }
            }
        }
        return total;
    }

    /**
     * A null name, as when the SQL MAX over the names finds none, falls back to the lowercased
     * UUID so each entry has a name to sort by.
     */
    private static PlayerTotal getOrCreateTotal(
            Map<String, PlayerTotal> totals,
            String playerUuid,
            String playerName
    ) {
        String key = playerUuid.toLowerCase(Locale.ROOT);
        PlayerTotal existing = totals.get(key);
        if (existing == null) {
            existing = new PlayerTotal(
                    key,
                    playerName == null ? key : playerName
            );
            totals.put(key, existing);
        }
        return existing;
    }

    /**
     * Null becomes zero. Text that is not a number throws NumberFormatException, which is not
     * wrapped in StorageException.
     */
    private static BigDecimal parseAmount(String value) {
        return value == null ? BigDecimal.ZERO : new BigDecimal(value);
    }

    /**
     * A mutable accumulator used only while the ranking is built. The total starts at zero so the
     * adjustment loop can add to it even for players with no paid orders.
     */
    private static final class PlayerTotal {
        private final String playerUuid;
        private String playerName;
        private BigDecimal totalAmount = BigDecimal.ZERO;

        private PlayerTotal(String playerUuid, String playerName) {
            this.playerUuid = playerUuid;
            this.playerName = playerName;
        }
    }

    /**
     * Runs on the caller's connection, so inside saveGiftOrder and completeGiftReservation it sees
     * the row that transaction has just inserted.
     */
    private GiftSnapshot loadGiftOrder(Connection connection, String orderNo)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT * FROM mcxpay_gift_orders WHERE order_no=?")) {
            statement.setString(1, orderNo);
            try (ResultSet row = statement.executeQuery()) {
                if (!row.next()) {
                    return null;
                }
                // A snapshot whose "commands" value is not a list, or holds a non-string, raises
                // StorageException. That exception is not an SQLException, so it passes the
                // callers' catch blocks unwrapped, and their connection closes without committing.
                Object commands = Json.parseObject(row.getString("commands_json")).get("commands");
                if (!(commands instanceof List)) {
                    throw new StorageException("Invalid gift command snapshot: " + orderNo);
                }
                List<String> values = new ArrayList<String>();
                for (Object value : (List<?>) commands) {
                    if (!(value instanceof String)) {
                        throw new StorageException("Invalid gift command: " + orderNo);
                    }
                    values.add((String) value);
                }
                return new GiftSnapshot(row.getString("order_no"),
                        row.getString("player_uuid"), row.getString("gift_id"),
                        row.getString("gift_name"),
                        new BigDecimal(row.getString("price")), values,
                        row.getLong("created_time"));
            }
        }
    }

    /**
     * 以操作类型和幂等键幂等保存操作记录。
     *
     * @param operation 操作记录
     * @throws StorageException 存在幂等键冲突或数据库异常时
     */
    @Override
    public void saveOperation(OperationRecord operation) {
        // The transaction spans the insert and the check in insertOperation. When the check
        // throws, the connection closes without a commit and the insert is dropped.
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);
            insertOperation(connection, operation);
            connection.commit();
        } catch (SQLException error) {
            throw wrapSqlException("save operation", error);
        }
    }

    /**
     * Also used by prepareDelivery inside its larger transaction, which is why it neither commits
     * nor rolls back by itself.
     */
    private void insertOperation(Connection connection, OperationRecord operation)
            throws SQLException {
        String sql = "INSERT OR IGNORE INTO xpay_operations(operation_type,idempotency_key,"
                + "request_fingerprint,request_payload_without_secrets,order_no,status,"
                + "attempt_count,next_attempt_time,lease_owner,lease_until,last_error_code,"
                + "created_time,updated_time) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            int index = 1;
            statement.setString(index++, operation.getType().name());
            statement.setString(index++, operation.getIdempotencyKey());
            statement.setString(index++, operation.getRequestFingerprint());
            statement.setString(index++, operation.getRequestPayloadWithoutSecrets());
            statement.setString(index++, operation.getOrderNo());
            statement.setString(index++, operation.getStatus().name());
            statement.setInt(index++, operation.getAttemptCount());
            statement.setLong(index++, operation.getNextAttemptTime());
            statement.setString(index++, operation.getLeaseOwner());
            bindNullableLong(statement, index++, operation.getLeaseUntil());
            statement.setString(index++, operation.getLastErrorCode());
            statement.setLong(index++, operation.getCreatedTime());
            statement.setLong(index, operation.getUpdatedTime());
            statement.executeUpdate();
        }
        // A repeat with the same type and key succeeds only if fingerprint and payload match the
        // stored row. Status, attempts and lease in the stored row are left as they are.
        OperationRecord stored = loadOperation(connection, operation.getType(),
                operation.getIdempotencyKey());
        if (stored == null || !stored.getRequestFingerprint().equals(operation.getRequestFingerprint())
                || !stored.getRequestPayloadWithoutSecrets().equals(operation.getRequestPayloadWithoutSecrets())) {
            throw new StorageException("Operation idempotency conflict: "
                    + operation.getType() + "/" + operation.getIdempotencyKey());
        }
    }

    /**
     * 按操作类型和幂等键查询操作记录。
     *
     * @param operationType 操作类型
     * @param idempotencyKey 幂等键
     * @return 找到时返回 Optional 包含的操作记录
     */
    @Override
    public Optional<OperationRecord> findOperation(OperationType operationType, String idempotencyKey) {
        // Looks up by type and key, the same pair that insertOperation and transitionOperation
        // use.
        try (Connection connection = openConnection()) {
            return Optional.ofNullable(loadOperation(connection, operationType, idempotencyKey));
        } catch (SQLException error) {
            throw wrapSqlException("get operation", error);
        }
    }

    /**
     * 认领到期的待处理操作及租约已过期的操作。
     *
     * @param now 当前毫秒时间戳
     * @param limit 最大认领数量
     * @param leaseOwner 租约持有者标识
     * @param leaseUntil 租约过期时间（毫秒时间戳）
     * @return 认领到的操作记录
     */
    @Override
    public List<OperationRecord> findOperationsDue(long now, int limit, String leaseOwner, long leaseUntil) {
        // Claims work in two steps within one transaction: select due candidates, then claim each
        // one with a guarded UPDATE. Only rows whose update changed exactly one row are returned,
        // so a row cannot be handed to two owners.
        checkLimit(limit);
        // A lease must end after now. A lease ending at or before now would already count as
        // expired for the next findOperationsDue or releaseOperations call.
        if (leaseOwner == null || leaseOwner.isEmpty() || leaseUntil <= now) {
            throw new IllegalArgumentException("invalid lease");
        }
        List<OperationRecord> claimed = new ArrayList<OperationRecord>();
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);
            List<OperationRecord> candidates;
            try (PreparedStatement select = connection.prepareStatement(
                    "SELECT * FROM xpay_operations WHERE (status='PENDING' OR "
                            + "(status='IN_FLIGHT' AND lease_until<?)) AND next_attempt_time<=? "
                            + "ORDER BY next_attempt_time,id LIMIT ?")) {
                select.setLong(1, now);
                select.setLong(2, now);
                select.setInt(3, limit);
                candidates = queryOperations(select);
            }
            try (PreparedStatement update = connection.prepareStatement(
                    "UPDATE xpay_operations SET status='IN_FLIGHT',lease_owner=?,lease_until=?,"
                            + "attempt_count=attempt_count+1,updated_time=? WHERE id=? "
                            + "AND (status='PENDING' OR (status='IN_FLIGHT' AND lease_until<?))")) {
                // The UPDATE repeats the due condition from the SELECT, so a row that changed
                // state in the meantime is not claimed.
                for (OperationRecord candidate : candidates) {
                    update.setString(1, leaseOwner);
                    update.setLong(2, leaseUntil);
                    update.setLong(3, now);
                    update.setLong(4, candidate.getId());
                    update.setLong(5, now);
                    if (update.executeUpdate() == 1) {
                        // The returned record is built from the candidate rather than reloaded.
                        // For example, a candidate with attemptCount 2 comes back IN_FLIGHT with
                        // 3, the new lease and updated_time set to now.
                        claimed.add(new OperationRecord(
                                candidate.getId(),
                                candidate.getType(),
                                candidate.getIdempotencyKey(),
                                candidate.getRequestFingerprint(),
                                candidate.getRequestPayloadWithoutSecrets(),
                                candidate.getOrderNo(),
                                OperationStatus.IN_FLIGHT,
                                candidate.getAttemptCount() + 1,
                                candidate.getNextAttemptTime(),
                                leaseOwner,
                                leaseUntil,
                                candidate.getLastErrorCode(),
                                candidate.getCreatedTime(),
                                now
                        ));
                    }
                }
            }
            connection.commit();
            return claimed;
        } catch (SQLException error) {
            throw wrapSqlException("claim operations", error);
        }
    }

    /**
     * 将操作标记为成功（租约校验 CAS 操作）。
     *
     * @param type 操作类型
     * @param idempotencyKey 幂等键
     * @param leaseOwner 租约持有者
     * @return {@code true} 表示更新成功
     */
    @Override
    public boolean markOperationSucceeded(OperationType type, String idempotencyKey, String leaseOwner) {
        // Passing 0 keeps the stored next_attempt_time, and a null error code clears
        // last_error_code.
        return transitionOperation(type, idempotencyKey, leaseOwner, "SUCCEEDED", 0L, null);
    }

    /**
     * 将操作退回待处理状态，并记录最近一次错误码（租约校验 CAS 操作）。
     *
     * @param type 操作类型
     * @param idempotencyKey 幂等键
     * @param leaseOwner 租约持有者
     * @param nextAttemptTime 下次尝试时间
     * @param errorCode 错误码
     * @return {@code true} 表示更新成功
     */
    @Override
    public boolean markOperationPending(OperationType type, String idempotencyKey, String leaseOwner, long nextAttemptTime, String errorCode) {
        // Error codes are cut to 128 characters before storage.
        return transitionOperation(type, idempotencyKey, leaseOwner, "PENDING", nextAttemptTime, truncate(errorCode, 128));
    }

    /**
     * 将操作标记为永久失败，并记录最近一次错误码。
     *
     * @param type 操作类型
     * @param idempotencyKey 幂等键
     * @param leaseOwner 租约持有者
     * @param errorCode 错误码
     * @return {@code true} 表示更新成功
     */
    @Override
    public boolean markOperationFailed(OperationType type, String idempotencyKey, String leaseOwner, String errorCode) {
        // Passing 0 leaves next_attempt_time as stored. PERMANENT_FAILED is not matched by the
        // claim query, so the operation is not retried.
        return transitionOperation(type, idempotencyKey, leaseOwner, "PERMANENT_FAILED", 0L, truncate(errorCode, 128));
    }

    /**
     * Compare-and-set on the lease: only the current owner of an IN_FLIGHT row can move it, and
     * the move clears the lease. It returns false when the lease was released or taken by another
     * owner, and then the caller's result is not recorded.
     */
    private boolean transitionOperation(OperationType type, String idempotencyKey,
                                        String leaseOwner, String status,
                                        long nextAttemptTime, String errorCode) {
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE xpay_operations SET status=?,next_attempt_time=CASE WHEN ?>0 THEN ? "
                             + "ELSE next_attempt_time END,lease_owner=NULL,lease_until=NULL,"
                             + "last_error_code=?,updated_time=? WHERE operation_type=? "
                             + "AND idempotency_key=? AND status='IN_FLIGHT' AND lease_owner=?")) {
            statement.setString(1, status);
            // The value is bound twice because the CASE both tests and uses it. Any value of 0 or
            // below keeps the existing attempt time.
            statement.setLong(2, nextAttemptTime);
            statement.setLong(3, nextAttemptTime);
            statement.setString(4, errorCode);
            statement.setLong(5, System.currentTimeMillis());
            statement.setString(6, type.name());
            statement.setString(7, idempotencyKey);
            statement.setString(8, leaseOwner);
            return statement.executeUpdate() == 1;
        } catch (SQLException error) {
            throw wrapSqlException("transition operation", error);
        }
    }

    /**
     * 将租约已过期的操作恢复为待处理状态。
     *
     * @param now 当前毫秒时间戳
     * @return 已恢复的操作数量
     */
    @Override
    public int releaseOperations(long now) {
        // Lets expired leases go back to PENDING without increasing attempt_count, and returns how
        // many rows changed. The strict comparison leaves a lease that ends exactly at now still
        // held.
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE xpay_operations SET status='PENDING',lease_owner=NULL,"
                             + "lease_until=NULL,updated_time=? WHERE status='IN_FLIGHT' "
                             + "AND lease_until<?")) {
            statement.setLong(1, now);
            statement.setLong(2, now);
            return statement.executeUpdate();
        } catch (SQLException error) {
            throw wrapSqlException("release operations", error);
        }
    }

    /**
     * 持久化单条 Minecraft 命令投递记录，索引重复时拒绝冲突载荷。
     *
     * @param record 命令投递记录
     * @throws StorageException 存在索引冲突或数据库异常时
     */
    @Override
    public void saveDeliveryRecord(DeliveryRecord record) {
        // Wraps insertDeliveryRecord in its own transaction, so a conflict drops the insert.
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);
            insertDeliveryRecord(connection, record);
            connection.commit();
        } catch (SQLException error) {
            throw wrapSqlException("save delivery record", error);
        }
    }

    /**
     * Also called by prepareDelivery once per command inside that method's transaction.
     */
    private void insertDeliveryRecord(Connection connection, DeliveryRecord record)
            throws SQLException {
        String sql = "INSERT OR IGNORE INTO xpay_delivery_records(order_no,command_index,"
                + "command,command_hash,status,result,time,started_time,finished_time) "
                + "VALUES(?,?,?,?,?,?,?,?,?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, record.getOrderNo());
            statement.setInt(2, record.getCommandIndex());
            statement.setString(3, record.getCommand());
            statement.setString(4, record.getCommandHash());
            statement.setString(5, record.getStatus().name());
            statement.setString(6, record.getResult());
            statement.setLong(7, record.getTime());
            bindNullableLong(statement, 8, record.getStartedTime());
            bindNullableLong(statement, 9, record.getFinishedTime());
            statement.executeUpdate();
        }
        // Only command text and hash are compared. Status, result and times in a repeated record
        // are ignored, so re-saving an existing index keeps its current progress.
        DeliveryRecord stored = loadDeliveryRecord(connection, record.getOrderNo(), record.getCommandIndex());
        if (stored == null || !stored.getCommand().equals(record.getCommand())
                || !stored.getCommandHash().equals(record.getCommandHash())) {
            throw new StorageException("Delivery command conflict: "
                    + record.getOrderNo() + "/" + record.getCommandIndex());
        }
    }

    /**
     * 在单个事务中保存领取快照信息、命令投递记录和领取操作记录。
     *
     * @param orderNo 处于 PAY_SUCCESS 或 DELIVERING 状态的订单号
     * @param rewardSnapshotHash 奖励快照哈希
     * @param claimIdempotencyKey 领取幂等键
     * @param claimFingerprint 领取载荷指纹
     * @param commandSetHash 命令集合哈希
     * @param commands 从 0 开始连续编号的命令列表
     * @param claimOperation 类型为 CLAIM_DELIVERY 的操作记录
     * @throws StorageException 订单未支付、命令不连续或存在冲突时
     */
    @Override
    public void prepareDelivery(String orderNo, String rewardSnapshotHash,
                                String claimIdempotencyKey, String claimFingerprint,
                                String commandSetHash, List<DeliveryRecord> commands,
                                OperationRecord claimOperation) {
        // Writes a delivery plan in one transaction: the plan columns on the order, one delivery
        // record per command, then the claim operation. Any StorageException thrown here leaves
        // the transaction uncommitted, so none of these writes is kept.
        if (commands == null || commands.isEmpty() || claimOperation == null
                || claimOperation.getType() != OperationType.CLAIM_DELIVERY) {
            throw new IllegalArgumentException("complete claim plan required");
        }
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);
            // Both PAY_SUCCESS and DELIVERING are accepted, so the plan can be written again after
            // the order has moved to DELIVERING.
            PaymentOrder order = loadOrder(connection, orderNo);
            if (order == null || (order.getStatus() != OrderStatus.PAY_SUCCESS
                    && order.getStatus() != OrderStatus.DELIVERING)) {
                throw new StorageException("Order not paid: " + orderNo);
            }
            // The plan columns can only be written once. A later call must match all five stored
            // values, and then only updated_time changes. For example, after a plan with hash H
            // and 3 commands, the same call again succeeds, while one with 4 commands changes no
            // row and raises "Plan conflict".
            try (PreparedStatement update = connection.prepareStatement(
                    "UPDATE xpay_orders SET reward_snapshot_hash=?,"
                            + "claim_idempotency_key=?,claim_fingerprint=?,"
                            + "claim_command_count=?,command_set_hash=?,updated_time=? "
                            + "WHERE order_no=? AND (reward_snapshot_hash IS NULL OR "
                            + "(reward_snapshot_hash=? AND claim_idempotency_key=? "
                            + "AND claim_fingerprint=? AND claim_command_count=? "
                            + "AND command_set_hash=?))"
            )) {
                update.setString(1, rewardSnapshotHash);
                update.setString(2, claimIdempotencyKey);
                update.setString(3, claimFingerprint);
                update.setInt(4, commands.size());
                update.setString(5, commandSetHash);
                update.setLong(6, System.currentTimeMillis());
                update.setString(7, orderNo);
                update.setString(8, rewardSnapshotHash);
                update.setString(9, claimIdempotencyKey);
                update.setString(10, claimFingerprint);
                update.setInt(11, commands.size());
                update.setString(12, commandSetHash);
                if (update.executeUpdate() != 1) {
                    throw new StorageException("Plan conflict: " + orderNo);
                }
            }
            // Commands must be indexed 0, 1, 2 and so on in list order and must belong to this
            // order, since startCommand relies on every lower index existing.
            for (int index = 0; index < commands.size(); index++) {
                DeliveryRecord command = commands.get(index);
                if (command.getCommandIndex() != index || !orderNo.equals(command.getOrderNo())) {
                    throw new StorageException("Non-contiguous delivery plan");
                }
                insertDeliveryRecord(connection, command);
            }
            // The operation is inserted last, so a conflict in it also discards the order columns
            // and the records written above.
            insertOperation(connection, claimOperation);
            connection.commit();
        } catch (SQLException error) {
            throw wrapSqlException("prepare delivery", error);
        }
    }

    /**
     * 将已保存领取快照的 {@code PAY_SUCCESS} 订单推进为 {@code DELIVERING}，并写入投递令牌密文和结果键。
     * 若订单已以相同参数处于 {@code DELIVERING} 状态，同样返回 {@code true}。
     *
     * @param orderNo 订单号
     * @param expectedVersion 预期版本号
     * @param deliveryTokenCiphertext 加密后的投递 Token 密文
     * @param resultIdempotencyKey 发货结果投递幂等键
     * @param resultFingerprint 发货结果指纹
     * @return {@code true} 表示更新成功
     * @throws IllegalArgumentException deliveryTokenCiphertext 为空时
     * @throws StorageException 数据库操作异常时
     */
    @Override
    public boolean attachDeliveryToken(String orderNo, long expectedVersion,
                               String deliveryTokenCiphertext, String resultIdempotencyKey,
                               String resultFingerprint) {
        // Moves a planned PAY_SUCCESS order to DELIVERING, checked against version and a stored
        // plan, and bumps the version. When nothing changes, the stored row is read again so that
        // a retry of an attach that already happened still returns true.
        if (deliveryTokenCiphertext == null || deliveryTokenCiphertext.isEmpty()) {
            throw new IllegalArgumentException("encrypted token required");
        }
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);
            boolean claimed;
            try (PreparedStatement update = connection.prepareStatement(
                    "UPDATE xpay_orders SET status='DELIVERING',"
                            + "delivery_token_ciphertext=?,result_idempotency_key=?,"
                            + "result_fingerprint=?,updated_time=?,version=version+1 "
                            + "WHERE order_no=? AND status='PAY_SUCCESS' AND version=? "
                            + "AND reward_snapshot_hash IS NOT NULL")) {
                update.setString(1, deliveryTokenCiphertext);
                update.setString(2, resultIdempotencyKey);
                update.setString(3, resultFingerprint);
                update.setLong(4, System.currentTimeMillis());
                update.setString(5, orderNo);
                update.setLong(6, expectedVersion);
                claimed = update.executeUpdate() != 0;
            }
            if (!claimed) {
                PaymentOrder current = loadOrder(connection, orderNo);
                // All three values must match what is stored. A different token, a different
                // result key, or an order in another status returns false.
                boolean alreadyAttached = current != null
                        && current.getStatus() == OrderStatus.DELIVERING
                        && deliveryTokenCiphertext.equals(current.getDeliveryTokenCiphertext())
                        && equalsNullSafe(resultIdempotencyKey, current.getResultIdempotencyKey())
                        && equalsNullSafe(resultFingerprint, current.getResultFingerprint());
                // Rolling back ends the transaction that only read.
                connection.rollback();
                return alreadyAttached;
            }
            connection.commit();
            return true;
        } catch (SQLException error) {
            throw wrapSqlException("attach claim", error);
        }
    }

    /**
     * 按 {@code command_index} 顺序返回订单的命令投递记录。
     *
     * @param orderNo 订单号
     * @return 该订单下所有命令投递记录
     */
    @Override
    public List<DeliveryRecord> findDeliveryRecords(String orderNo) {
        // Returns an empty list when the order has no records.
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT * FROM xpay_delivery_records WHERE order_no=? ORDER BY command_index")) {
            statement.setString(1, orderNo);
            return queryDeliveryRecords(statement);
        } catch (SQLException error) {
            throw wrapSqlException("list commands", error);
        }
    }

    /**
     * 查询 {@code UNKNOWN} 状态的命令投递记录。
     *
     * @param limit 最大返回行数
     * @return 状态未知的投递记录
     */
    @Override
    public List<DeliveryRecord> listUncertainCommands(int limit) {
        // Oldest first by the record's time column, so the records waiting longest come back
        // first.
        checkLimit(limit);
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT * FROM xpay_delivery_records WHERE status='UNKNOWN' "
                             + "ORDER BY time LIMIT ?")) {
            statement.setInt(1, limit);
            return queryDeliveryRecords(statement);
        } catch (SQLException error) {
            throw wrapSqlException("list uncertain commands", error);
        }
    }

    /**
     * 将 {@code PENDING} 命令标记为 {@code EXECUTING}，仅当订单处于 {@code DELIVERING} 状态、
     * 该订单没有 {@code EXECUTING}、{@code UNKNOWN} 或 {@code FAILED} 命令，且所有前序命令均已成功时生效。
     *
     * @param orderNo 订单号
     * @param commandIndex 命令序号
     * @return {@code true} 表示状态转换成功
     */
    @Override
    public boolean startCommand(String orderNo, int commandIndex) {
        // A command can start only when the order is DELIVERING, no command of the order is
        // EXECUTING, UNKNOWN or FAILED, and every lower index is SUCCESS. For example, with
        // commands 0 SUCCESS, 1 PENDING and 2 PENDING, index 1 can start but index 2 cannot, and
        // while 1 runs nothing else starts.
        String sql = "UPDATE xpay_delivery_records SET status='EXECUTING',"
                + "started_time=?,result=NULL WHERE order_no=? AND command_index=? "
                + "AND status='PENDING' AND EXISTS(SELECT 1 FROM xpay_orders o "
                + "WHERE o.order_no=? AND o.status='DELIVERING') AND NOT EXISTS("
                + "SELECT 1 FROM xpay_delivery_records d WHERE d.order_no=? "
                + "AND d.status IN ('EXECUTING','UNKNOWN','FAILED')) "
                + "AND NOT EXISTS(SELECT 1 FROM xpay_delivery_records d "
                + "WHERE d.order_no=? AND d.command_index<? AND d.status<>'SUCCESS')";
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, System.currentTimeMillis());
            // The order number fills four placeholders, one for the row and one for each subquery,
            // so their positions must stay in step with the SQL text.
            statement.setString(2, orderNo);
            statement.setInt(3, commandIndex);
            statement.setString(4, orderNo);
            statement.setString(5, orderNo);
            statement.setString(6, orderNo);
            statement.setInt(7, commandIndex);
            return statement.executeUpdate() == 1;
        } catch (SQLException error) {
            throw wrapSqlException("start command", error);
        }
    }

    /**
     * 将 {@code EXECUTING} 状态的命令退回 {@code PENDING} 状态，并清除开始和结束时间。
     *
     * @param orderNo 订单号
     * @param commandIndex 命令序号
     * @param result 退回原因
     * @return {@code true} 表示状态退回成功
     */
    @Override
    public boolean returnCommandToPending(String orderNo, int commandIndex, String result) {
        // Undoes a start whose command did not run: times are cleared so the next startCommand
        // records a new start. The reason is cut to 2048 characters.
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE xpay_delivery_records SET status='PENDING',result=?,"
                             + "started_time=NULL,finished_time=NULL WHERE order_no=? "
                             + "AND command_index=? AND status='EXECUTING'")) {
            statement.setString(1, truncate(result, 2048));
            statement.setString(2, orderNo);
            statement.setInt(3, commandIndex);
            return statement.executeUpdate() == 1;
        } catch (SQLException error) {
            throw wrapSqlException("return command to pending", error);
        }
    }

    /**
     * 仅当当前状态为 {@code EXECUTING} 时，终结命令为 {@code SUCCESS} 或 {@code FAILED} 状态。
     *
     * @param orderNo 订单号
     * @param commandIndex 命令序号
     * @param status 投递状态，仅接受 SUCCESS 或 FAILED
     * @param result 命令执行结果
     * @return {@code true} 表示状态转换成功
     */
    @Override
    public boolean completeCommand(String orderNo, int commandIndex, DeliveryStatus status, String result) {
        // Only the two final outcomes are accepted here. UNKNOWN goes through markCommandUncertain,
        // and a return to PENDING goes through returnCommandToPending.
        if (status != DeliveryStatus.SUCCESS && status != DeliveryStatus.FAILED) {
            throw new IllegalArgumentException("invalid completion");
        }
        // The result is cut to 2048 characters. A false return means the command was not
        // EXECUTING.
        return updateCommandStatus(orderNo, commandIndex, status, truncate(result, 2048));
    }

    /**
     * 仅当当前状态为 {@code EXECUTING} 时，将命令标记为未知终态。
     *
     * @param orderNo 订单号
     * @param commandIndex 命令序号
     * @param result 执行结果
     * @return {@code true} 表示状态转换成功
     */
    @Override
    public boolean markCommandUncertain(String orderNo, int commandIndex, String result) {
        // UNKNOWN goes through the same guarded update. No method in this class moves a record out
        // of UNKNOWN, and its presence blocks startCommand for the whole order.
        return updateCommandStatus(orderNo, commandIndex, DeliveryStatus.UNKNOWN, truncate(result, 2048));
    }

    /**
     * Shared final step for SUCCESS, FAILED and UNKNOWN. It only moves an EXECUTING record, stamps
     * finished_time with the current time, and reports whether exactly one row changed.
     */
    private boolean updateCommandStatus(String orderNo, int commandIndex, DeliveryStatus status, String result) {
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE xpay_delivery_records SET status=?,result=?,finished_time=? "
                             + "WHERE order_no=? AND command_index=? AND status='EXECUTING'")) {
            statement.setString(1, status.name());
            statement.setString(2, result);
            statement.setLong(3, System.currentTimeMillis());
            statement.setString(4, orderNo);
            statement.setInt(5, commandIndex);
            return statement.executeUpdate() == 1;
        } catch (SQLException error) {
            throw wrapSqlException("complete command", error);
        }
    }

    /**
     * 将所有 {@code EXECUTING} 状态的命令行标记为 {@code UNKNOWN}。
     *
     * @param result 标记原因
     * @return 受影响的命令行数
     */
    @Override
    public int recoverExecutingCommands(String result) {
        // Marks EXECUTING records in every order at once and returns the count. The reason is cut
        // to 2048 characters, and each affected order stays blocked in startCommand from then on.
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE xpay_delivery_records SET status='UNKNOWN',result=?,finished_time=? "
                             + "WHERE status='EXECUTING'")) {
            statement.setString(1, truncate(result, 2048));
            statement.setLong(2, System.currentTimeMillis());
            return statement.executeUpdate();
        } catch (SQLException error) {
            throw wrapSqlException("recover commands", error);
        }
    }

    /**
     * 读取插件实例标识；不存在时以 INSERT OR IGNORE 写入新的 UUID 后重新读取。
     *
     * @return 插件实例 UUID 字符串
     */
    @Override
    public String getInstanceId() {
        // Read, insert and read again share one transaction. If a row appears before the insert,
        // INSERT OR IGNORE skips the new UUID and the second read returns the stored one, so every
        // call returns the same id.
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);
            String existing = readMeta(connection, "instance_id");
            if (existing == null) {
                String fresh = UUID.randomUUID().toString();
                try (PreparedStatement insert = connection.prepareStatement(
                        "INSERT OR IGNORE INTO xpay_plugin_meta(meta_key,meta_value,updated_time)"
                                + " VALUES('instance_id',?,?)")) {
                    insert.setString(1, fresh);
                    insert.setLong(2, System.currentTimeMillis());
                    insert.executeUpdate();
                }
                existing = readMeta(connection, "instance_id");
            }
            connection.commit();
            return existing;
        } catch (SQLException error) {
            throw wrapSqlException("get instance id", error);
        }
    }

    /**
     * 持久化日志行，内容截断至 4096 个字符。
     *
     * @param type 日志类型
     * @param orderNo 关联的订单号
     * @param content 日志内容
     * @throws StorageException 数据库异常时
     */
    @Override
    public void writeLog(String type, String orderNo, String content) {
        // A single insert in auto-commit mode. Content is cut to 4096 characters, while type and
        // order number are stored as given, null included.
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "INSERT INTO xpay_logs(type,content,order_no,time) VALUES(?,?,?,?)")) {
            statement.setString(1, type);
            statement.setString(2, truncate(content, 4096));
            statement.setString(3, orderNo);
            statement.setLong(4, System.currentTimeMillis());
            statement.executeUpdate();
        } catch (SQLException error) {
            throw wrapSqlException("write log", error);
        }
    }

    /**
     * 本实现不持有长连接，因此为空实现。
     */
    @Override
    public void close() {
    }

    /**
     * Takes the caller's connection, so inside a transaction it sees that transaction's
     * uncommitted writes. It returns null rather than an empty Optional when no row matches.
     */
    private PaymentOrder loadOrder(Connection connection, String orderNo) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT * FROM xpay_orders WHERE order_no=?")) {
            statement.setString(1, orderNo);
            try (ResultSet row = statement.executeQuery()) {
                return row.next() ? RowMappers.toOrder(row) : null;
            }
        }
    }

    /**
     * Looks up by the type name and the key, the same pair insertOperation writes.
     */
    private OperationRecord loadOperation(Connection connection, OperationType type, String idempotencyKey)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT * FROM xpay_operations WHERE operation_type=? AND idempotency_key=?")) {
            statement.setString(1, type.name());
            statement.setString(2, idempotencyKey);
            try (ResultSet row = statement.executeQuery()) {
                return row.next() ? RowMappers.toOperation(row) : null;
            }
        }
    }

    /**
     * Returns null when no record matches the order and index. insertDeliveryRecord treats that
     * null as a conflict.
     */
    private DeliveryRecord loadDeliveryRecord(Connection connection, String orderNo, int commandIndex)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT * FROM xpay_delivery_records WHERE order_no=? AND command_index=?")) {
            statement.setString(1, orderNo);
            statement.setInt(2, commandIndex);
            try (ResultSet row = statement.executeQuery()) {
                return row.next() ? RowMappers.toDeliveryRecord(row) : null;
            }
        }
    }

    /**
     * Runs the prepared query and maps every row. No rows gives an empty list, and the result set
     * closes before the list is returned.
     */
    private static List<PaymentOrder> queryOrders(PreparedStatement statement) throws SQLException {
        List<PaymentOrder> orders = new ArrayList<PaymentOrder>();
        try (ResultSet row = statement.executeQuery()) {
            while (row.next()) {
                orders.add(RowMappers.toOrder(row));
            }
        }
        return orders;
    }

    /**
     * Used by findOperationsDue to collect candidates before they are claimed.
     */
    private static List<OperationRecord> queryOperations(PreparedStatement statement) throws SQLException {
        List<OperationRecord> operations = new ArrayList<OperationRecord>();
        try (ResultSet row = statement.executeQuery()) {
            while (row.next()) {
                operations.add(RowMappers.toOperation(row));
            }
        }
        return operations;
    }

    /**
     * Shared by findDeliveryRecords and listUncertainCommands. The ordering comes from each
     * caller's SQL.
     */
    private static List<DeliveryRecord> queryDeliveryRecords(PreparedStatement statement) throws SQLException {
        List<DeliveryRecord> records = new ArrayList<DeliveryRecord>();
        try (ResultSet row = statement.executeQuery()) {
            while (row.next()) {
                records.add(RowMappers.toDeliveryRecord(row));
            }
        }
        return records;
    }

    /**
     * Returns null for a missing key, which getInstanceId uses to decide whether to insert.
     */
    private static String readMeta(Connection connection, String key) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT meta_value FROM xpay_plugin_meta WHERE meta_key=?")) {
            statement.setString(1, key);
            try (ResultSet row = statement.executeQuery()) {
                return row.next() ? row.getString(1) : null;
            }
        }
    }

    /**
     * A null Long cannot go through setLong, because unboxing it would throw. It is written as SQL
     * NULL instead.
     */
    private static void bindNullableLong(PreparedStatement statement, int index, Long value) throws SQLException {
        if (value == null) {
            statement.setNull(index, Types.BIGINT);
        } else {
            statement.setLong(index, value);
        }
    }

    /**
     * Two nulls count as equal. attachDeliveryToken uses this because the result key and
     * fingerprint may be null.
     */
    private static boolean equalsNullSafe(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * Bounds are inclusive: 1 and 1000 pass, while 0 and 1001 throw IllegalArgumentException.
     */
    private static void checkLimit(int limit) {
        if (limit < 1 || limit > 1000) {
            throw new IllegalArgumentException("limit must be 1..1000");
        }
    }

    /**
     * Length is counted in Java chars. For example, a 5000-char string cut to 4096 keeps its first
     * 4096 chars, and null stays null.
     */
    private static String truncate(String value, int maximumLength) {
        if (value == null) {
            return null;
        }
        return value.length() > maximumLength ? value.substring(0, maximumLength) : value;
    }

    /**
     * Returns rather than throws, so callers write "throw wrapSqlException(...)". The message
     * reads, for example, "Failed to save order: " followed by the driver's message, and the
     * original exception is kept as the cause.
     */
    private static StorageException wrapSqlException(String action, SQLException error) {
        return new StorageException("Failed to " + action + ": " + error.getMessage(), error);
    }
}
