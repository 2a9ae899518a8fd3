/*
 * Stores payment orders, gift orders and reservations, recharge totals, cumulative reward claims,
 * retryable operations, per-command delivery records, instance metadata and logs in MySQL through
 * plain JDBC. createTables must run first, because it creates the driver instance that
 * openConnection uses and that is null before then. Each public method opens its own connection
 * and closes it before returning. Multi-step writes turn off auto-commit, insert with INSERT
 * IGNORE, read the row back in the same transaction and commit only if it matches, so a repeat
 * with the same key succeeds and a different payload under that key raises StorageException. State
 * changes are guarded in SQL by the expected status, version or lease owner, and the boolean
 * results report whether a row actually matched.
 */
package cn.evberen.minecraft.storage;

import cn.evberen.minecraft.codec.Json;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

/**
 * Holds only connection settings, the per-server metadata key and the driver instance; all order,
 * gift, claim and delivery state lives in the database and is read fresh on each call.
 */
public final class MysqlStorage implements OrderStore {

    private final String jdbcUrl;
    private final String username;
    private final String password;
    private final String instanceKey;
    /**
     * Null until createTables assigns it, and read by openConnection on whatever thread calls;
     * volatile makes that single assignment visible to other threads without locking.
     */
    private volatile Driver driver;

    /**
     * Validates eagerly so bad configuration fails at construction rather than at first connect:
     * the URL must have the MySQL prefix and no CR or LF, the username must be non-blank and is
     * trimmed, the password need only be non-empty and is kept exactly as given, and the server id
     * must be non-blank.
     */
    public MysqlStorage(String jdbcUrl, String username, String password, String serverIdentifier) {
        // The prefix test runs on the untrimmed URL, so leading whitespace is rejected here, while
        // trailing whitespace passes and is removed by the trim below.
        if (jdbcUrl == null || !jdbcUrl.startsWith("jdbc:mysql://")
                || jdbcUrl.indexOf('\n') >= 0 || jdbcUrl.indexOf('\r') >= 0) {
            throw new IllegalArgumentException("storage.mysql.url 必须是 jdbc:mysql:// 开头的地址");
        }
        if (username == null || username.trim().isEmpty()) {
            throw new IllegalArgumentException("storage.mysql.username 不能为空");
        }
        if (password == null || password.isEmpty()) {
            throw new IllegalArgumentException("storage.mysql.password 不能为空");
        }
        if (serverIdentifier == null || serverIdentifier.trim().isEmpty()) {
            throw new IllegalArgumentException("server-id 不能为空");
        }
        this.jdbcUrl = jdbcUrl.trim();
        this.username = username.trim();
        this.password = password;
        // The server id is used untrimmed, e.g. "lobby" gives the metadata key
        // "instance_id:lobby", which getInstanceId reads and writes in xpay_plugin_meta.
        this.instanceKey = "instance_id:" + serverIdentifier;
    }

    @Override
    public void createTables() {
        try {
            // The driver is created and assigned before any connection is opened, because
            // openConnection throws SQLException while this field is still null.
            driver = new com.mysql.cj.jdbc.Driver();
            deregisterSameClassDrivers(driver);
        } catch (SQLException exception) {
            throw new StorageException("MySQL JDBC 驱动初始化失败", exception);
        }
        try (Connection connection = openConnection();
             Statement statement = connection.createStatement()) {
            // Schema statements run in list order on one auto-commit statement, so each DDL or DML
            // takes effect before the next one runs.
            for (String sql : MysqlSchema.STATEMENTS) {
                statement.executeUpdate(sql);
            }
            // A reward claim still EXECUTING when tables are set up is moved to UNKNOWN; the claim
            // updates and cancelRewardClaim only match EXECUTING rows, and beginRewardClaim's
            // INSERT IGNORE still refuses the existing row, so the claim cannot be run a second
            // time.
            statement.executeUpdate("UPDATE mcxpay_cumulative_reward_claims SET status='UNKNOWN' WHERE status='EXECUTING'");
            // INSERT IGNORE leaves an existing version row untouched, so repeated startups keep
            // the first installed_time.
            try (PreparedStatement insert = connection.prepareStatement("INSERT IGNORE INTO xpay_schema_version(version,installed_time) VALUES(1,?)")) {
                insert.setLong(1, System.currentTimeMillis());
                insert.executeUpdate();
            }
        } catch (SQLException exception) {
            throw newFailure("initialize MySQL", exception);
        }
    }

    /**
     * Connects through the stored driver instance rather than DriverManager, passing credentials
     * as the standard "user" and "password" properties.
     */
    private Connection openConnection() throws SQLException {
        Driver configuredDriver = driver;
        if (configuredDriver == null) {
            throw new SQLException("MySQL JDBC 驱动尚未初始化");
        }
        Properties properties = new Properties();
        properties.setProperty("user", username);
        properties.setProperty("password", password);
        Connection connection = configuredDriver.connect(jdbcUrl, properties);
        // Under the JDBC contract, Driver.connect returns null instead of throwing when it does
        // not accept the URL, so null is turned into an SQLException here.
        if (connection == null) {
            throw new SQLException("内置 MySQL JDBC 驱动拒绝了当前连接地址");
        }
        return connection;
    }

    // Removes any globally registered driver of the bundled driver's class; connections use the instance directly.
    private static void deregisterSameClassDrivers(Driver configuredDriver) throws SQLException {
        Enumeration<Driver> registeredDrivers = DriverManager.getDrivers();
        while (registeredDrivers.hasMoreElements()) {
            Driver registeredDriver = registeredDrivers.nextElement();
            // Matches by exact class, so only drivers of the same class as the bundled instance
            // are removed and drivers of other classes stay registered.
            if (registeredDriver.getClass() == configuredDriver.getClass()) {
                DriverManager.deregisterDriver(registeredDriver);
            }
        }
    }

    @Override
    public void saveOrder(PaymentOrder order) {
        String sql = "INSERT IGNORE INTO xpay_orders(order_no,create_idempotency_key,request_fingerprint,server_id,player_uuid,player_name,money,currency,pay_type,status,created_time,paid_time,delivered_time,updated_time,last_check_time,next_check_time,version) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        try (Connection connection = openConnection()) {
            // Auto-commit is off so that the insert and its verification are committed or rolled
            // back together.
            connection.setAutoCommit(false);
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                int index = 1;
                statement.setString(index++, order.getOrderNo());
                statement.setString(index++, order.getCreateIdempotencyKey());
                statement.setString(index++, order.getRequestFingerprint());
                statement.setString(index++, order.getServerId());
                statement.setString(index++, order.getPlayerUuid());
                statement.setString(index++, order.getPlayerName());
                // Money is stored as plain decimal text, e.g. a BigDecimal of 1E+1 is written as
                // "10" rather than in exponent form.
                statement.setString(index++, order.getMoney().toPlainString());
                statement.setString(index++, order.getCurrency());
                statement.setString(index++, order.getPayType());
                statement.setString(index++, order.getStatus().name());
                statement.setLong(index++, order.getCreatedTime());
                setNullableLong(statement, index++, order.getPaidTime());
                setNullableLong(statement, index++, order.getDeliveredTime());
                statement.setLong(index++, order.getUpdatedTime());
                setNullableLong(statement, index++, order.getLastCheckTime());
                setNullableLong(statement, index++, order.getNextCheckTime());
                // The final placeholder index is not incremented; the 17 setters fill the 17
                // placeholders of the column list in order.
                statement.setLong(index, order.getVersion());
                statement.executeUpdate();
            }
            // Only the key and fingerprint decide whether an existing row counts as the same
            // order; other columns of that row, such as status or money, are not compared.
            PaymentOrder stored = queryOrder(connection, order.getOrderNo());
            if (stored == null
                    || !stored.getCreateIdempotencyKey().equals(order.getCreateIdempotencyKey())
                    || !stored.getRequestFingerprint().equals(order.getRequestFingerprint())) {
                connection.rollback();
                throw new StorageException("Order idempotency conflict: " + order.getOrderNo());
            }
            connection.commit();
        } catch (SQLException exception) {
            throw newFailure("save order", exception);
        }
    }

    @Override
    public Optional<PaymentOrder> findOrder(String orderNo) {
        try (Connection connection = openConnection()) {
            return Optional.ofNullable(queryOrder(connection, orderNo));
        } catch (SQLException exception) {
            throw newFailure("get order", exception);
        }
    }

    @Override
    public boolean updateOrderStatus(String orderNo, OrderStatus expectedStatus, long expectedVersion, OrderStatus newStatus, Long paidTime, Long deliveredTime, String failStage, String failCode) {
        String sql = "UPDATE xpay_orders SET status=?,paid_time=COALESCE(?,paid_time),delivered_time=COALESCE(?,delivered_time),fail_stage=?,fail_code=?,updated_time=?,version=version+1 WHERE order_no=? AND status=? AND version=?";
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, newStatus.name());
            setNullableLong(statement, 2, paidTime);
            setNullableLong(statement, 3, deliveredTime);
            statement.setString(4, failStage);
            statement.setString(5, failCode);
            statement.setLong(6, System.currentTimeMillis());
            statement.setString(7, orderNo);
            statement.setString(8, expectedStatus.name());
            statement.setLong(9, expectedVersion);
            return statement.executeUpdate() == 1;
        } catch (SQLException exception) {
            throw newFailure("update order status", exception);
        }
    }

    @Override
    public void scheduleNextCheck(String orderNo, long lastCheckTime, long nextCheckTime) {
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement("UPDATE xpay_orders SET last_check_time=?,next_check_time=?,updated_time=? WHERE order_no=? AND status='WAIT_PAY'")) {
            statement.setLong(1, lastCheckTime);
            statement.setLong(2, nextCheckTime);
            statement.setLong(3, System.currentTimeMillis());
            statement.setString(4, orderNo);
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw newFailure("update poll schedule", exception);
        }
    }

    @Override
    public List<PaymentOrder> findOrdersDueForCheck(long now, int limit) {
        checkLimit(limit);
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT * FROM xpay_orders WHERE (status='WAIT_PAY' AND (next_check_time IS NULL OR next_check_time<=?)) OR status IN ('PAY_SUCCESS','DELIVERING') ORDER BY CASE WHEN status IN ('PAY_SUCCESS','DELIVERING') THEN 0 ELSE 1 END,created_time LIMIT ?")) {
            statement.setLong(1, now);
            statement.setInt(2, limit);
            return readOrders(statement);
        } catch (SQLException exception) {
            throw newFailure("list due orders", exception);
        }
    }

    @Override
    public List<PaymentOrder> findOrdersByPlayer(String playerUuid, int limit) {
        checkLimit(limit);
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT * FROM xpay_orders WHERE player_uuid=? AND status IN ('WAIT_PAY','PAY_SUCCESS','DELIVERING') ORDER BY created_time DESC LIMIT ?")) {
            statement.setString(1, playerUuid.toLowerCase(Locale.ROOT));
            statement.setInt(2, limit);
            return readOrders(statement);
        } catch (SQLException exception) {
            throw newFailure("list player orders", exception);
        }
    }

    @Override
    public int countOrdersForPlayer(String playerUuid) {
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT COUNT(*) FROM xpay_orders WHERE player_uuid=? AND status='WAIT_PAY'")) {
            statement.setString(1, normalizePlayerUuid(playerUuid));
            try (ResultSet resultSet = statement.executeQuery()) {
                // COUNT(*) always yields one row, so the zero fallback only guards an empty result
                // set.
                return resultSet.next() ? resultSet.getInt(1) : 0;
            }
        } catch (SQLException exception) {
            throw newFailure("count player pending orders", exception);
        }
    }

    @Override
    public void saveGiftOrder(GiftSnapshot gift) {
        Map<String, Object> payload = new LinkedHashMap<String, Object>();
        payload.put("commands", gift.getCommands());
        String commandsJson = Json.toJson(payload);
        String sql = "INSERT IGNORE INTO mcxpay_gift_orders(order_no,player_uuid,gift_id,gift_name,price,commands_json,created_time) VALUES(?,?,?,?,?,?,?)";
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, gift.getOrderNo());
                // Player UUID and gift id are stored lowercased, which is why the verification
                // below compares them with equalsIgnoreCase.
                statement.setString(2, gift.getPlayerUuid().toLowerCase(Locale.ROOT));
                statement.setString(3, gift.getGiftId().toLowerCase(Locale.ROOT));
                statement.setString(4, gift.getGiftName());
                statement.setString(5, gift.getPrice().toPlainString());
                statement.setString(6, commandsJson);
                statement.setLong(7, gift.getCreatedTime());
                statement.executeUpdate();
            }
            GiftSnapshot stored = queryGiftOrder(connection, gift.getOrderNo());
            if (stored == null
                    || !stored.getPlayerUuid().equalsIgnoreCase(gift.getPlayerUuid())
                    || !stored.getGiftId().equalsIgnoreCase(gift.getGiftId())
                    || !stored.getCommands().equals(gift.getCommands())) {
                connection.rollback();
                throw new StorageException("Gift order conflict: " + gift.getOrderNo());
            }
            connection.commit();
        } catch (SQLException exception) {
            throw newFailure("save gift order", exception);
        }
    }

    @Override
    public Optional<GiftSnapshot> findGiftOrder(String orderNo) {
        try (Connection connection = openConnection()) {
            return Optional.ofNullable(queryGiftOrder(connection, orderNo));
        } catch (SQLException exception) {
            throw newFailure("get gift order", exception);
        }
    }

    @Override
    public int countCompletedGiftPurchases(String playerUuid, String giftId) {
        String sql = "SELECT COUNT(*) FROM mcxpay_gift_orders g "
                + "JOIN xpay_orders o ON o.order_no=g.order_no "
                + "WHERE g.player_uuid=? AND g.gift_id=? "
                + "AND o.status IN ('WAIT_PAY','PAY_SUCCESS','DELIVERING','FINISHED')";
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerUuid.toLowerCase(Locale.ROOT));
            statement.setString(2, giftId.toLowerCase(Locale.ROOT));
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? resultSet.getInt(1) : 0;
            }
        } catch (SQLException exception) {
            throw newFailure("count completed player gift purchases", exception);
        }
    }

    @Override
    public boolean reserveGiftPurchase(GiftReservation reservation, int playerPurchaseLimit) {
        if (reservation == null) {
            throw new IllegalArgumentException("reservation is required");
        }
        // -1 means unlimited and any positive value is a cap; 0 and values below -1, e.g. -2, are
        // rejected.
        if (playerPurchaseLimit == 0 || playerPurchaseLimit < -1) {
            throw new IllegalArgumentException("playerPurchaseLimit must be -1 or positive");
        }
        String playerUuid = reservation.getPlayerUuid().toLowerCase(Locale.ROOT);
        String giftId = reservation.getGiftId().toLowerCase(Locale.ROOT);
        // One timestamp is used both to purge and to count, so a reservation whose expire_time
        // equals now is deleted and never counted as live.
        long now = System.currentTimeMillis();
        Map<String, Object> commandPayload = new LinkedHashMap<String, Object>();
        commandPayload.put("commands", reservation.getCommands());
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);
            // Ensure a lock row exists and lock it so concurrent reservations for the same player and gift serialize.
            try (PreparedStatement lock = connection.prepareStatement(
                    "INSERT IGNORE INTO mcxpay_gift_limit_locks(player_uuid,gift_id) VALUES(?,?)")) {
                lock.setString(1, playerUuid);
                lock.setString(2, giftId);
                lock.executeUpdate();
            }
            try (PreparedStatement locked = connection.prepareStatement(
                    "SELECT player_uuid FROM mcxpay_gift_limit_locks WHERE player_uuid=? AND gift_id=? FOR UPDATE")) {
                locked.setString(1, playerUuid);
                locked.setString(2, giftId);
                try (ResultSet resultSet = locked.executeQuery()) {
                    // The FOR UPDATE lock taken by this query lasts until the transaction commits
                    // or rolls back, so a concurrent reservation for the same player and gift
                    // waits here until this one finishes.
                    resultSet.next();
                }
            }
            // Only expired reservations of this player and gift that have no order_no are removed;
            // reservations already bound to an order are kept.
            try (PreparedStatement delete = connection.prepareStatement(
                    "DELETE FROM mcxpay_gift_reservations WHERE player_uuid=? AND gift_id=? "
                            + "AND order_no IS NULL AND expire_time<=?")) {
                delete.setString(1, playerUuid);
                delete.setString(2, giftId);
                delete.setLong(3, now);
                delete.executeUpdate();
            }
            // A repeated request id is answered from the stored row without counting it against
            // the limit; the price check uses compareTo, so 10 and 10.00 are treated as equal.
            try (PreparedStatement select = connection.prepareStatement(
                    "SELECT player_uuid,gift_id,price FROM mcxpay_gift_reservations WHERE request_id=?")) {
                select.setString(1, reservation.getRequestId());
                try (ResultSet resultSet = select.executeQuery()) {
                    if (resultSet.next()) {
                        boolean compatible = playerUuid.equalsIgnoreCase(resultSet.getString(1))
                                && giftId.equalsIgnoreCase(resultSet.getString(2))
                                && reservation.getPrice().compareTo(parseMoney(resultSet.getString(3))) == 0;
                        if (!compatible) {
                            connection.rollback();
                            throw new StorageException("Gift reservation conflict: " + reservation.getRequestId());
                        }
                        // Committing here also keeps the expired-reservation purge done above and
                        // releases the lock row.
                        connection.commit();
                        return true;
                    }
                }
            }
            // Active purchases are gift orders in waiting, paid, delivering or finished state plus
            // unexpired reservations with no order. For example, with limit 2, one finished order
            // and one live reservation give 2 >= 2, so the reservation is refused.
            if (playerPurchaseLimit != -1) {
                int activePurchases = 0;
                try (PreparedStatement completed = connection.prepareStatement(
                        "SELECT COUNT(*) FROM mcxpay_gift_orders g "
                                + "JOIN xpay_orders o ON o.order_no=g.order_no "
                                + "WHERE g.player_uuid=? AND g.gift_id=? "
                                + "AND o.status IN ('WAIT_PAY','PAY_SUCCESS','DELIVERING','FINISHED')")) {
                    completed.setString(1, playerUuid);
                    completed.setString(2, giftId);
                    try (ResultSet resultSet = completed.executeQuery()) {
                        if (resultSet.next()) {
                            activePurchases += resultSet.getInt(1);
                        }
                    }
                }
                try (PreparedStatement pending = connection.prepareStatement(
                        "SELECT COUNT(*) FROM mcxpay_gift_reservations WHERE player_uuid=? AND gift_id=? "
                                + "AND order_no IS NULL AND expire_time>?")) {
                    pending.setString(1, playerUuid);
                    pending.setString(2, giftId);
                    pending.setLong(3, now);
                    try (ResultSet resultSet = pending.executeQuery()) {
                        if (resultSet.next()) {
                            activePurchases += resultSet.getInt(1);
                        }
                    }
                }
                if (activePurchases >= playerPurchaseLimit) {
                    // Rolling back also undoes the purge and releases the lock, so a refused
                    // attempt leaves no change behind.
                    connection.rollback();
                    return false;
                }
            }
            // A plain INSERT rather than INSERT IGNORE, with order_no NULL;
            // completeGiftReservation binds the order later, and until then the row can expire or
            // be released.
            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO mcxpay_gift_reservations(request_id,player_uuid,player_name,gift_id,gift_name,price,commands_json,created_time,expire_time,order_no) "
                            + "VALUES(?,?,?,?,?,?,?,?,?,NULL)")) {
                insert.setString(1, reservation.getRequestId());
                insert.setString(2, playerUuid);
                insert.setString(3, reservation.getPlayerName());
                insert.setString(4, giftId);
                insert.setString(5, reservation.getGiftName());
                insert.setString(6, reservation.getPrice().toPlainString());
                insert.setString(7, Json.toJson(commandPayload));
                insert.setLong(8, reservation.getCreatedTime());
                insert.setLong(9, reservation.getExpireTime());
                insert.executeUpdate();
            }
            connection.commit();
            return true;
        } catch (SQLException exception) {
            throw newFailure("reserve gift purchase", exception);
        }
    }

    @Override
    public void completeGiftReservation(String requestId, GiftSnapshot gift) {
        if (requestId == null || requestId.trim().isEmpty() || gift == null) {
            throw new IllegalArgumentException("reservation and gift order are required");
        }
        Map<String, Object> payload = new LinkedHashMap<String, Object>();
        payload.put("commands", gift.getCommands());
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);
            try (PreparedStatement select = connection.prepareStatement(
                    "SELECT player_uuid,gift_id,price,order_no FROM mcxpay_gift_reservations WHERE request_id=? FOR UPDATE")) {
                select.setString(1, requestId);
                try (ResultSet resultSet = select.executeQuery()) {
                    if (!resultSet.next()) {
                        connection.rollback();
                        throw new StorageException("Gift reservation not found: " + requestId);
                    }
                    String existingOrderNo = resultSet.getString(4);
                    boolean compatible = gift.getPlayerUuid().equalsIgnoreCase(resultSet.getString(1))
                            && gift.getGiftId().equalsIgnoreCase(resultSet.getString(2))
                            && gift.getPrice().compareTo(parseMoney(resultSet.getString(3))) == 0
                            && (existingOrderNo == null || existingOrderNo.equals(gift.getOrderNo()));
                    if (!compatible) {
                        connection.rollback();
                        throw new StorageException("Gift reservation completion conflict: " + requestId);
                    }
                }
            }
            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT IGNORE INTO mcxpay_gift_orders(order_no,player_uuid,gift_id,gift_name,price,commands_json,created_time) VALUES(?,?,?,?,?,?,?)")) {
                insert.setString(1, gift.getOrderNo());
                insert.setString(2, gift.getPlayerUuid().toLowerCase(Locale.ROOT));
                insert.setString(3, gift.getGiftId().toLowerCase(Locale.ROOT));
                insert.setString(4, gift.getGiftName());
                insert.setString(5, gift.getPrice().toPlainString());
                insert.setString(6, Json.toJson(payload));
                insert.setLong(7, gift.getCreatedTime());
                insert.executeUpdate();
            }
            // The gift order is read back on the same connection, so it sees the row just inserted
            // by this uncommitted transaction.
            GiftSnapshot stored = queryGiftOrder(connection, gift.getOrderNo());
            if (stored == null
                    || !stored.getPlayerUuid().equalsIgnoreCase(gift.getPlayerUuid())
                    || !stored.getGiftId().equalsIgnoreCase(gift.getGiftId())
                    || !stored.getCommands().equals(gift.getCommands())) {
                connection.rollback();
                throw new StorageException("Gift order conflict: " + gift.getOrderNo());
            }
            try (PreparedStatement update = connection.prepareStatement(
                    "UPDATE mcxpay_gift_reservations SET order_no=? WHERE request_id=? AND (order_no IS NULL OR order_no=?)")) {
                update.setString(1, gift.getOrderNo());
                update.setString(2, requestId);
                update.setString(3, gift.getOrderNo());
                if (update.executeUpdate() != 1) {
                    connection.rollback();
                    throw new StorageException("Gift reservation completion was rejected: " + requestId);
                }
            }
            connection.commit();
        } catch (SQLException exception) {
            throw newFailure("complete gift reservation", exception);
        }
    }

    @Override
    public void releaseGiftReservation(String requestId) {
        if (requestId == null || requestId.trim().isEmpty()) {
            return;
        }
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "DELETE FROM mcxpay_gift_reservations WHERE request_id=? AND order_no IS NULL")) {
            statement.setString(1, requestId);
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw newFailure("release gift reservation", exception);
        }
    }

    @Override
    public BigDecimal sumRechargeTotal(String playerUuid) {
        if (playerUuid == null || playerUuid.trim().isEmpty()) {
            throw new IllegalArgumentException("playerUuid is required");
        }
        try (Connection connection = openConnection()) {
            return sumPlayerRecharge(connection, playerUuid.toLowerCase(Locale.ROOT));
        } catch (SQLException exception) {
            throw newFailure("get player recharge total", exception);
        }
    }

    @Override
    public List<RechargeRankEntry> listRechargeRanking(int limit) {
        checkLimit(limit);
        Map<String, PlayerTotal> totals = new LinkedHashMap<String, PlayerTotal>();
        try (Connection connection = openConnection()) {
            // MAX(player_name) picks one name per group, and CAST to DECIMAL(20,2) sums money
            // values at two decimal places in SQL.
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT player_uuid,MAX(player_name),SUM(CAST(money AS DECIMAL(20,2))) FROM xpay_orders WHERE paid_time IS NOT NULL GROUP BY player_uuid");
                 ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    PlayerTotal total = getOrCreatePlayerTotal(totals, resultSet.getString(1), resultSet.getString(2));
                    total.total = parseMoney(resultSet.getString(3));
                }
            }
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT player_uuid,MAX(player_name),SUM(CAST(delta AS DECIMAL(20,2))) FROM mcxpay_recharge_adjustments GROUP BY player_uuid");
                 ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    PlayerTotal total = getOrCreatePlayerTotal(totals, resultSet.getString(1), resultSet.getString(2));
                    // When a player has adjustments, the name recorded with the adjustments
                    // replaces the name taken from orders.
                    total.displayName = resultSet.getString(2);
                    total.total = total.total.add(parseMoney(resultSet.getString(3)));
                }
            }
        } catch (SQLException exception) {
            throw newFailure("list player recharge ranking", exception);
        }
        List<RechargeRankEntry> entries = new ArrayList<RechargeRankEntry>();
        for (PlayerTotal total : totals.values()) {
            // Players whose combined total is zero or negative, e.g. 10 paid and -10 adjusted, are
            // left out of the ranking.
            if (total.total.signum() > 0) {
                entries.add(new RechargeRankEntry(total.key, total.displayName, total.total));
            }
        }
        // Highest total first, ties broken by player name.
        Collections.sort(entries, new Comparator<RechargeRankEntry>() {
            @Override
            public int compare(RechargeRankEntry first, RechargeRankEntry second) {
                int byTotal = second.getTotal().compareTo(first.getTotal());
                return byTotal != 0 ? byTotal : first.getPlayerName().compareToIgnoreCase(second.getPlayerName());
            }
        });
        // Returns a fresh copy of the first limit entries, e.g. 15 ranked players with limit 10
        // give entries 0 to 9, so the caller never holds a view of the full list.
        return entries.size() <= limit ? entries : new ArrayList<RechargeRankEntry>(entries.subList(0, limit));
    }

    @Override
    public synchronized BigDecimal adjustPlayerRechargeTotal(String playerUuid, String playerName, BigDecimal amount, RechargeOperation operation, String operator) {
        if (playerUuid == null || playerUuid.trim().isEmpty() || playerName == null || playerName.trim().isEmpty()) {
            throw new IllegalArgumentException("player identity is required");
        }
        if (amount == null || amount.signum() < 0) {
            throw new IllegalArgumentException("amount must not be negative");
        }
        if (operation == null || operator == null || operator.trim().isEmpty()) {
            throw new IllegalArgumentException("adjustment metadata is required");
        }
        // Only the UUID is normalized; the player name and operator are stored as given.
        String normalizedUuid = playerUuid.toLowerCase(Locale.ROOT);
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);
            BigDecimal current = sumPlayerRecharge(connection, normalizedUuid);
            BigDecimal delta;
            if (operation == RechargeOperation.ADD) {
                delta = amount;
            } else if (operation == RechargeOperation.TAKE) {
                delta = amount.negate();
            } else {
                delta = amount.subtract(current);
            }
            BigDecimal newTotal = current.add(delta);
            if (newTotal.signum() < 0) {
                connection.rollback();
                throw new IllegalArgumentException("累计充值不能小于 0");
            }
            // A zero delta, e.g. setting the total to its current value, records no row but still
            // returns the unchanged total.
            if (delta.signum() != 0) {
                try (PreparedStatement statement = connection.prepareStatement(
                        "INSERT INTO mcxpay_recharge_adjustments(player_uuid,player_name,delta,operation,operator,created_time) VALUES(?,?,?,?,?,?)")) {
                    statement.setString(1, normalizedUuid);
                    statement.setString(2, playerName);
                    statement.setString(3, delta.toPlainString());
                    statement.setString(4, operation.name());
                    statement.setString(5, operator);
                    statement.setLong(6, System.currentTimeMillis());
                    statement.executeUpdate();
                }
            }
            connection.commit();
            return newTotal;
        } catch (SQLException exception) {
            throw newFailure("adjust player recharge total", exception);
        }
    }

    @Override
    public Optional<RewardClaimStatus> findClaimByKey(String playerUuid, String rewardId) {
        String sql = "SELECT status FROM mcxpay_cumulative_reward_claims WHERE player_uuid=? AND reward_id=?";
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, normalizePlayerUuid(playerUuid));
            statement.setString(2, normalizeRewardId(rewardId));
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next()
                        ? Optional.of(RewardClaimStatus.valueOf(resultSet.getString(1)))
                        : Optional.<RewardClaimStatus>empty();
            }
        } catch (SQLException exception) {
            throw newFailure("get cumulative reward claim", exception);
        }
    }

    @Override
    public boolean beginRewardClaim(String playerUuid, String playerName, String rewardId, String rewardName,
                                              BigDecimal requiredTotal, List<String> commands) {
        Map<String, Object> payload = new LinkedHashMap<String, Object>();
        payload.put("commands", commands);
        String sql = "INSERT IGNORE INTO mcxpay_cumulative_reward_claims(player_uuid,reward_id,player_name,reward_name,required_total,status,commands_json,created_time) VALUES(?,?,?,?,?,'EXECUTING',?,?)";
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, normalizePlayerUuid(playerUuid));
            statement.setString(2, normalizeRewardId(rewardId));
            statement.setString(3, playerName);
            statement.setString(4, rewardName);
            statement.setString(5, requiredTotal.toPlainString());
            statement.setString(6, Json.toJson(payload));
            statement.setLong(7, System.currentTimeMillis());
            return statement.executeUpdate() == 1;
        } catch (SQLException exception) {
            throw newFailure("begin cumulative reward claim", exception);
        }
    }

    @Override
    public boolean markRewardClaimed(String playerUuid, String rewardId) {
        return updateCumulativeRewardClaim(playerUuid, rewardId, "CLAIMED", true);
    }

    @Override
    public boolean cancelRewardClaim(String playerUuid, String rewardId) {
        String sql = "DELETE FROM mcxpay_cumulative_reward_claims WHERE player_uuid=? AND reward_id=? AND status='EXECUTING'";
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, normalizePlayerUuid(playerUuid));
            statement.setString(2, normalizeRewardId(rewardId));
            return statement.executeUpdate() == 1;
        } catch (SQLException exception) {
            throw newFailure("cancel cumulative reward claim", exception);
        }
    }

    @Override
    public boolean markRewardClaimUnknown(String playerUuid, String rewardId) {
        return updateCumulativeRewardClaim(playerUuid, rewardId, "UNKNOWN", false);
    }

    /**
     * Transitions a claim only out of EXECUTING; a claim that is missing or already finished
     * matches nothing and gives false.
     */
    private boolean updateCumulativeRewardClaim(String playerUuid, String rewardId, String status, boolean completed) {
        String sql = "UPDATE mcxpay_cumulative_reward_claims SET status=?,completed_time=? WHERE player_uuid=? AND reward_id=? AND status='EXECUTING'";
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, status);
            if (completed) {
                statement.setLong(2, System.currentTimeMillis());
            } else {
                statement.setNull(2, java.sql.Types.BIGINT);
            }
            statement.setString(3, normalizePlayerUuid(playerUuid));
            statement.setString(4, normalizeRewardId(rewardId));
            return statement.executeUpdate() == 1;
        } catch (SQLException exception) {
            throw newFailure("update cumulative reward claim", exception);
        }
    }

    /**
     * Rejects null or blank input, then lowercases with Locale.ROOT so the stored key does not
     * depend on the default locale's case rules.
     */
    private static String normalizePlayerUuid(String playerUuid) {
        if (playerUuid == null || playerUuid.trim().isEmpty()) {
            throw new IllegalArgumentException("playerUuid is required");
        }
        return playerUuid.toLowerCase(Locale.ROOT);
    }

    private static String normalizeRewardId(String rewardId) {
        if (rewardId == null || rewardId.trim().isEmpty()) {
            throw new IllegalArgumentException("rewardId is required");
        }
        return rewardId.toLowerCase(Locale.ROOT);
    }

    /**
     * Sums in Java with BigDecimal and no rounding. For example, paid orders of 10.00 and 5.5 plus
     * an adjustment of -3 give 12.50. Both reads use the caller's connection, so inside
     * adjustPlayerRechargeTotal they belong to its transaction.
     */
    private BigDecimal sumPlayerRecharge(Connection connection, String playerUuid) throws SQLException {
        BigDecimal total = BigDecimal.ZERO;
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT money FROM xpay_orders WHERE player_uuid=? AND paid_time IS NOT NULL")) {
            statement.setString(1, playerUuid);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    total = total.add(parseMoney(resultSet.getString(1)));
                }
            }
        }
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT delta FROM mcxpay_recharge_adjustments WHERE player_uuid=?")) {
            statement.setString(1, playerUuid);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    total = total.add(parseMoney(resultSet.getString(1)));
                }
            }
        }
        return total;
    }

    /**
     * The key is the lowercased UUID; when the grouped name is null, the key itself is used as the
     * display name.
     */
    private static PlayerTotal getOrCreatePlayerTotal(Map<String, PlayerTotal> totals, String playerUuid, String playerName) {
        String key = playerUuid.toLowerCase(Locale.ROOT);
        PlayerTotal total = totals.get(key);
        if (total == null) {
            total = new PlayerTotal(key, playerName == null ? key : playerName);
            totals.put(key, total);
        }
        return total;
    }

    /**
     * Null, as a SQL SUM over only NULL values returns, becomes zero; text that is not a number
     * throws NumberFormatException.
     */
    private static BigDecimal parseMoney(String value) {
        return value == null ? BigDecimal.ZERO : new BigDecimal(value);
    }

    /**
     * Returns null when there is no row. The commands_json column must parse to an object whose
     * "commands" value is a list of strings, otherwise a StorageException names the order.
     */
    private GiftSnapshot queryGiftOrder(Connection connection, String orderNo) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM mcxpay_gift_orders WHERE order_no=?")) {
            statement.setString(1, orderNo);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return null;
                }
                Object parsed = Json.parseObject(resultSet.getString("commands_json")).get("commands");
                if (!(parsed instanceof List)) {
                    throw new StorageException("Invalid gift command snapshot: " + orderNo);
                }
                List<String> commands = new ArrayList<String>();
                for (Object value : (List<?>) parsed) {
                    if (!(value instanceof String)) {
                        throw new StorageException("Invalid gift command: " + orderNo);
                    }
                    commands.add((String) value);
                }
                return new GiftSnapshot(resultSet.getString("order_no"), resultSet.getString("player_uuid"), resultSet.getString("gift_id"), resultSet.getString("gift_name"),
                        new BigDecimal(resultSet.getString("price")), commands, resultSet.getLong("created_time"));
            }
        }
    }

    @Override
    public void saveOperation(OperationRecord operation) {
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);
            insertOperation(connection, operation);
            connection.commit();
        } catch (SQLException exception) {
            throw newFailure("save operation", exception);
        }
    }

    /**
     * Idempotent insert keyed by operation type and idempotency key: an existing row is accepted
     * only if its fingerprint and payload match. prepareDelivery also calls this inside its larger
     * transaction, where a conflict stops the whole plan before commit.
     */
    private void insertOperation(Connection connection, OperationRecord operation) throws SQLException {
        String sql = "INSERT IGNORE INTO xpay_operations(operation_type,idempotency_key,request_fingerprint,request_payload_without_secrets,order_no,status,attempt_count,next_attempt_time,lease_owner,lease_until,last_error_code,created_time,updated_time) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)";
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
            setNullableLong(statement, index++, operation.getLeaseUntil());
            statement.setString(index++, operation.getLastErrorCode());
            statement.setLong(index++, operation.getCreatedTime());
            statement.setLong(index, operation.getUpdatedTime());
            statement.executeUpdate();
        }
        OperationRecord stored = queryOperation(connection, operation.getType(), operation.getIdempotencyKey());
        if (stored == null
                || !stored.getRequestFingerprint().equals(operation.getRequestFingerprint())
                || !stored.getRequestPayloadWithoutSecrets().equals(operation.getRequestPayloadWithoutSecrets())) {
            throw new StorageException("Operation idempotency conflict: " + operation.getType() + "/" + operation.getIdempotencyKey());
        }
    }

    @Override
    public Optional<OperationRecord> findOperation(OperationType type, String idempotencyKey) {
        try (Connection connection = openConnection()) {
            return Optional.ofNullable(queryOperation(connection, type, idempotencyKey));
        } catch (SQLException exception) {
            throw newFailure("get operation", exception);
        }
    }

    @Override
    public List<OperationRecord> findOperationsDue(long now, int limit, String leaseOwner, long leaseUntil) {
        checkLimit(limit);
        if (leaseOwner == null || leaseOwner.isEmpty() || leaseUntil <= now) {
            throw new IllegalArgumentException("invalid lease");
        }
        List<OperationRecord> claimed = new ArrayList<OperationRecord>();
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);
            List<OperationRecord> candidates;
            try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM xpay_operations WHERE (status='PENDING' OR (status='IN_FLIGHT' AND lease_until<?)) AND next_attempt_time<=? ORDER BY next_attempt_time,id LIMIT ?")) {
                statement.setLong(1, now);
                statement.setLong(2, now);
                statement.setInt(3, limit);
                candidates = readOperations(statement);
            }
            try (PreparedStatement statement = connection.prepareStatement("UPDATE xpay_operations SET status='IN_FLIGHT',lease_owner=?,lease_until=?,attempt_count=attempt_count+1,updated_time=? WHERE id=? AND (status='PENDING' OR (status='IN_FLIGHT' AND lease_until<?))")) {
                for (OperationRecord candidate : candidates) {
                    statement.setString(1, leaseOwner);
                    statement.setLong(2, leaseUntil);
                    statement.setLong(3, now);
                    statement.setLong(4, candidate.getId());
                    statement.setLong(5, now);
                    if (statement.executeUpdate() == 1) {
                        // The returned record is built from the candidate with the values just
                        // written (IN_FLIGHT, attempt count plus one, new lease, updated time now)
                        // instead of being read back.
                        claimed.add(new OperationRecord(candidate.getId(), candidate.getType(), candidate.getIdempotencyKey(),
                                candidate.getRequestFingerprint(), candidate.getRequestPayloadWithoutSecrets(), candidate.getOrderNo(),
                                OperationStatus.IN_FLIGHT, candidate.getAttemptCount() + 1, candidate.getNextAttemptTime(),
                                leaseOwner, leaseUntil, candidate.getLastErrorCode(), candidate.getCreatedTime(), now));
                    }
                }
            }
            connection.commit();
            return claimed;
        } catch (SQLException exception) {
            throw newFailure("claim operations", exception);
        }
    }

    @Override
    public boolean markOperationSucceeded(OperationType type, String idempotencyKey, String leaseOwner) {
        return transitionOperation(type, idempotencyKey, leaseOwner, "SUCCEEDED", 0L, null);
    }

    @Override
    public boolean markOperationPending(OperationType type, String idempotencyKey, String leaseOwner, long nextAttemptTime, String errorCode) {
        return transitionOperation(type, idempotencyKey, leaseOwner, "PENDING", nextAttemptTime, truncate(errorCode, 128));
    }

    @Override
    public boolean markOperationFailed(OperationType type, String idempotencyKey, String leaseOwner, String errorCode) {
        return transitionOperation(type, idempotencyKey, leaseOwner, "PERMANENT_FAILED", 0L, truncate(errorCode, 128));
    }

    // Only the current lease holder may move an in-flight operation; a non-positive next attempt time keeps the stored one.
    private boolean transitionOperation(OperationType type, String idempotencyKey, String leaseOwner, String status, long nextAttemptTime, String errorCode) {
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement("UPDATE xpay_operations SET status=?,next_attempt_time=CASE WHEN ?>0 THEN ? ELSE next_attempt_time END,lease_owner=NULL,lease_until=NULL,last_error_code=?,updated_time=? WHERE operation_type=? AND idempotency_key=? AND status='IN_FLIGHT' AND lease_owner=?")) {
            statement.setString(1, status);
            // nextAttemptTime is bound twice because the CASE uses it once in the test and once as
            // the new value.
            statement.setLong(2, nextAttemptTime);
            statement.setLong(3, nextAttemptTime);
            statement.setString(4, errorCode);
            statement.setLong(5, System.currentTimeMillis());
            statement.setString(6, type.name());
            statement.setString(7, idempotencyKey);
            statement.setString(8, leaseOwner);
            // False means this owner no longer holds the lease, for example because the lease
            // expired and findOperationsDue gave the row to another owner.
            return statement.executeUpdate() == 1;
        } catch (SQLException exception) {
            throw newFailure("transition operation", exception);
        }
    }

    @Override
    public int releaseOperations(long before) {
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement("UPDATE xpay_operations SET status='PENDING',lease_owner=NULL,lease_until=NULL,updated_time=? WHERE status='IN_FLIGHT' AND lease_until<?")) {
            statement.setLong(1, before);
            statement.setLong(2, before);
            return statement.executeUpdate();
        } catch (SQLException exception) {
            throw newFailure("release operations", exception);
        }
    }

    @Override
    public void saveDeliveryRecord(DeliveryRecord record) {
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);
            insertDeliveryRecord(connection, record);
            connection.commit();
        } catch (SQLException exception) {
            throw newFailure("save delivery record", exception);
        }
    }

    /**
     * Keyed by order number and command index: an existing row is accepted if its command text and
     * hash match. Its status and result are not compared, so inserting again keeps whatever
     * progress is already stored.
     */
    private void insertDeliveryRecord(Connection connection, DeliveryRecord record) throws SQLException {
        String sql = "INSERT IGNORE INTO xpay_delivery_records(order_no,command_index,command,command_hash,status,result,time,started_time,finished_time) VALUES(?,?,?,?,?,?,?,?,?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, record.getOrderNo());
            statement.setInt(2, record.getCommandIndex());
            statement.setString(3, record.getCommand());
            statement.setString(4, record.getCommandHash());
            statement.setString(5, record.getStatus().name());
            statement.setString(6, record.getResult());
            statement.setLong(7, record.getTime());
            setNullableLong(statement, 8, record.getStartedTime());
            setNullableLong(statement, 9, record.getFinishedTime());
            statement.executeUpdate();
        }
        DeliveryRecord stored = queryDeliveryRecord(connection, record.getOrderNo(), record.getCommandIndex());
        if (stored == null
                || !stored.getCommand().equals(record.getCommand())
                || !stored.getCommandHash().equals(record.getCommandHash())) {
            throw new StorageException("Delivery command conflict: " + record.getOrderNo() + "/" + record.getCommandIndex());
        }
    }

    @Override
    public void prepareDelivery(String orderNo, String rewardSnapshotHash, String claimIdempotencyKey,
                                    String claimFingerprint, String commandSetHash, List<DeliveryRecord> commands,
                                    OperationRecord claimOperation) {
        if (commands == null || commands.isEmpty() || claimOperation == null
                || claimOperation.getType() != OperationType.CLAIM_DELIVERY) {
            throw new IllegalArgumentException("complete claim plan required");
        }
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);
            PaymentOrder order = queryOrder(connection, orderNo);
            // Only PAY_SUCCESS or DELIVERING orders accept a plan; a missing order or any other
            // status is reported as not paid.
            if (order == null || (order.getStatus() != OrderStatus.PAY_SUCCESS && order.getStatus() != OrderStatus.DELIVERING)) {
                throw new StorageException("Order not paid: " + orderNo);
            }
            try (PreparedStatement statement = connection.prepareStatement(
                    "UPDATE xpay_orders SET reward_snapshot_hash=?,claim_idempotency_key=?,claim_fingerprint=?,"
                            + "claim_command_count=?,command_set_hash=?,updated_time=? WHERE order_no=? AND ("
                            + "reward_snapshot_hash IS NULL OR (reward_snapshot_hash=? AND claim_idempotency_key=? "
                            + "AND claim_fingerprint=? AND claim_command_count=? AND command_set_hash=?))")) {
                statement.setString(1, rewardSnapshotHash);
                statement.setString(2, claimIdempotencyKey);
                statement.setString(3, claimFingerprint);
                statement.setInt(4, commands.size());
                statement.setString(5, commandSetHash);
                statement.setLong(6, System.currentTimeMillis());
                statement.setString(7, orderNo);
                statement.setString(8, rewardSnapshotHash);
                statement.setString(9, claimIdempotencyKey);
                statement.setString(10, claimFingerprint);
                statement.setInt(11, commands.size());
                statement.setString(12, commandSetHash);
                if (statement.executeUpdate() != 1) {
                    throw new StorageException("Plan conflict: " + orderNo);
                }
            }
            for (int index = 0; index < commands.size(); index++) {
                DeliveryRecord command = commands.get(index);
                // Commands must be numbered 0 to n-1 in list order and belong to this order; for
                // example, indices 0 and 2 fail at the second element, which is expected to be 1.
                if (command.getCommandIndex() != index || !orderNo.equals(command.getOrderNo())) {
                    throw new StorageException("Non-contiguous delivery plan");
                }
                insertDeliveryRecord(connection, command);
            }
            insertOperation(connection, claimOperation);
            connection.commit();
        } catch (SQLException exception) {
            throw newFailure("prepare delivery", exception);
        }
    }

    /**
     * Moves a planned order from PAY_SUCCESS to DELIVERING and stores the encrypted token. This
     * happens only at the expected version and only after prepareDelivery has set
     * reward_snapshot_hash. The version goes up by one on success.
     */
    @Override
    public boolean attachDeliveryToken(String orderNo, long version, String tokenCiphertext, String resultIdempotencyKey, String resultFingerprint) {
        // A null or empty ciphertext is rejected before any database work.
        if (tokenCiphertext == null || tokenCiphertext.isEmpty()) {
            throw new IllegalArgumentException("encrypted token required");
        }
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);
            try (PreparedStatement statement = connection.prepareStatement("UPDATE xpay_orders SET status='DELIVERING',delivery_token_ciphertext=?,result_idempotency_key=?,result_fingerprint=?,updated_time=?,version=version+1 WHERE order_no=? AND status='PAY_SUCCESS' AND version=? AND reward_snapshot_hash IS NOT NULL")) {
                statement.setString(1, tokenCiphertext);
                statement.setString(2, resultIdempotencyKey);
                statement.setString(3, resultFingerprint);
                statement.setLong(4, System.currentTimeMillis());
                statement.setString(5, orderNo);
                statement.setLong(6, version);
                if (statement.executeUpdate() == 0) {
                    // Nothing updated: succeed only if the same token was already attached.
                    PaymentOrder order = queryOrder(connection, orderNo);
                    // This makes a retry idempotent: if an earlier call already committed the same
                    // token and result keys, the order is DELIVERING with those values and the
                    // call returns true, while a different token or a version mismatch returns
                    // false.
                    boolean same = order != null
                            && order.getStatus() == OrderStatus.DELIVERING
                            && tokenCiphertext.equals(order.getDeliveryTokenCiphertext())
                            && equalsNullSafe(resultIdempotencyKey, order.getResultIdempotencyKey())
                            && equalsNullSafe(resultFingerprint, order.getResultFingerprint());
                    connection.rollback();
                    return same;
                }
            }
            connection.commit();
            return true;
        } catch (SQLException exception) {
            throw newFailure("attach claim", exception);
        }
    }

    @Override
    public List<DeliveryRecord> findDeliveryRecords(String orderNo) {
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT * FROM xpay_delivery_records WHERE order_no=? ORDER BY command_index")) {
            statement.setString(1, orderNo);
            return readDeliveryRecords(statement);
        } catch (SQLException exception) {
            throw newFailure("list commands", exception);
        }
    }

    @Override
    public List<DeliveryRecord> listUncertainCommands(int limit) {
        checkLimit(limit);
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT * FROM xpay_delivery_records WHERE status='UNKNOWN' ORDER BY time LIMIT ?")) {
            statement.setInt(1, limit);
            return readDeliveryRecords(statement);
        } catch (SQLException exception) {
            throw newFailure("list uncertain commands", exception);
        }
    }

    @Override
    public boolean startCommand(String orderNo, int commandIndex) {
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);
            boolean deliveringOrder;
            try (PreparedStatement statement = connection.prepareStatement("SELECT status FROM xpay_orders WHERE order_no=? FOR UPDATE")) {
                statement.setString(1, orderNo);
                try (ResultSet resultSet = statement.executeQuery()) {
                    deliveringOrder = resultSet.next() && "DELIVERING".equals(resultSet.getString(1));
                }
            }
            if (!deliveringOrder) {
                connection.rollback();
                return false;
            }
            boolean pending;
            try (PreparedStatement statement = connection.prepareStatement("SELECT status FROM xpay_delivery_records WHERE order_no=? AND command_index=? FOR UPDATE")) {
                statement.setString(1, orderNo);
                statement.setInt(2, commandIndex);
                try (ResultSet resultSet = statement.executeQuery()) {
                    pending = resultSet.next() && "PENDING".equals(resultSet.getString(1));
                }
            }
            if (!pending) {
                connection.rollback();
                return false;
            }
            // Commands run strictly in order: block while any command is running, uncertain or failed, or an earlier one has not succeeded.
            int activeOrEarlier;
            // The target row is PENDING and its own index is not below itself, so the count never
            // includes the command being started.
            try (PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM xpay_delivery_records d WHERE d.order_no=? AND (d.status IN ('EXECUTING','UNKNOWN','FAILED') OR (d.command_index<? AND d.status<>'SUCCESS'))")) {
                statement.setString(1, orderNo);
                statement.setInt(2, commandIndex);
                try (ResultSet resultSet = statement.executeQuery()) {
                    resultSet.next();
                    activeOrEarlier = resultSet.getInt(1);
                }
            }
            if (activeOrEarlier != 0) {
                connection.rollback();
                return false;
            }
            // The result is cleared so that a message left by returnCommandToPending does not
            // remain on the running command.
            try (PreparedStatement statement = connection.prepareStatement("UPDATE xpay_delivery_records SET status='EXECUTING',started_time=?,result=NULL WHERE order_no=? AND command_index=? AND status='PENDING'")) {
                statement.setLong(1, System.currentTimeMillis());
                statement.setString(2, orderNo);
                statement.setInt(3, commandIndex);
                int update = statement.executeUpdate();
                connection.commit();
                // Both rows are still locked, so the update normally affects exactly the PENDING
                // row checked above.
                return update == 1;
            }
        } catch (SQLException exception) {
            throw newFailure("start command", exception);
        }
    }

    @Override
    public boolean returnCommandToPending(String orderNo, int commandIndex, String result) {
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement("UPDATE xpay_delivery_records SET status='PENDING',result=?,started_time=NULL,finished_time=NULL WHERE order_no=? AND command_index=? AND status='EXECUTING'")) {
            statement.setString(1, truncate(result, 2048));
            statement.setString(2, orderNo);
            statement.setInt(3, commandIndex);
            return statement.executeUpdate() == 1;
        } catch (SQLException exception) {
            throw newFailure("return command to pending", exception);
        }
    }

    @Override
    public boolean completeCommand(String orderNo, int commandIndex, DeliveryStatus status, String result) {
        // Only SUCCESS or FAILED are allowed here; UNKNOWN goes through markCommandUncertain
        // instead.
        if (status != DeliveryStatus.SUCCESS && status != DeliveryStatus.FAILED) {
            throw new IllegalArgumentException("invalid completion");
        }
        return updateCommandStatus(orderNo, commandIndex, status, truncate(result, 2048));
    }

    @Override
    public boolean markCommandUncertain(String orderNo, int commandIndex, String result) {
        return updateCommandStatus(orderNo, commandIndex, DeliveryStatus.UNKNOWN, truncate(result, 2048));
    }

    /**
     * Finishes a command only if it is EXECUTING and stamps finished_time; false means it was not
     * running.
     */
    private boolean updateCommandStatus(String orderNo, int commandIndex, DeliveryStatus status, String result) {
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement("UPDATE xpay_delivery_records SET status=?,result=?,finished_time=? WHERE order_no=? AND command_index=? AND status='EXECUTING'")) {
            statement.setString(1, status.name());
            statement.setString(2, result);
            statement.setLong(3, System.currentTimeMillis());
            statement.setString(4, orderNo);
            statement.setInt(5, commandIndex);
            return statement.executeUpdate() == 1;
        } catch (SQLException exception) {
            throw newFailure("complete command", exception);
        }
    }

    @Override
    public int recoverExecutingCommands(String result) {
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement("UPDATE xpay_delivery_records SET status='UNKNOWN',result=?,finished_time=? WHERE status='EXECUTING'")) {
            statement.setString(1, truncate(result, 2048));
            statement.setLong(2, System.currentTimeMillis());
            return statement.executeUpdate();
        } catch (SQLException exception) {
            throw newFailure("recover commands", exception);
        }
    }

    @Override
    public String getInstanceId() {
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);
            String value = queryMetaValue(connection, instanceKey);
            if (value == null) {
                String generated = UUID.randomUUID().toString();
                try (PreparedStatement statement = connection.prepareStatement("INSERT IGNORE INTO xpay_plugin_meta(meta_key,meta_value,updated_time) VALUES(?,?,?)")) {
                    statement.setString(1, instanceKey);
                    statement.setString(2, generated);
                    statement.setLong(3, System.currentTimeMillis());
                    statement.executeUpdate();
                }
                value = queryMetaValue(connection, instanceKey);
            }
            connection.commit();
            return value;
        } catch (SQLException exception) {
            throw newFailure("get instance id", exception);
        }
    }

    @Override
    public void writeLog(String type, String orderNo, String content) {
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement("INSERT INTO xpay_logs(type,content,order_no,time) VALUES(?,?,?,?)")) {
            statement.setString(1, type);
            statement.setString(2, truncate(content, 4096));
            statement.setString(3, orderNo);
            statement.setLong(4, System.currentTimeMillis());
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw newFailure("write log", exception);
        }
    }

    @Override
    public void close() {
    }

    /**
     * Uses the caller's connection, so inside a transaction it sees rows that transaction has
     * inserted but not yet committed.
     */
    private PaymentOrder queryOrder(Connection connection, String orderNo) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM xpay_orders WHERE order_no=?")) {
            statement.setString(1, orderNo);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? RowMappers.toOrder(resultSet) : null;
            }
        }
    }

    private OperationRecord queryOperation(Connection connection, OperationType type, String idempotencyKey) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM xpay_operations WHERE operation_type=? AND idempotency_key=?")) {
            statement.setString(1, type.name());
            statement.setString(2, idempotencyKey);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? RowMappers.toOperation(resultSet) : null;
            }
        }
    }

    private DeliveryRecord queryDeliveryRecord(Connection connection, String orderNo, int commandIndex) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM xpay_delivery_records WHERE order_no=? AND command_index=?")) {
            statement.setString(1, orderNo);
            statement.setInt(2, commandIndex);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? RowMappers.toDeliveryRecord(resultSet) : null;
            }
        }
    }

    /**
     * Maps every row of the result into a list; no rows give an empty list.
     */
    private static List<PaymentOrder> readOrders(PreparedStatement statement) throws SQLException {
        List<PaymentOrder> orders = new ArrayList<PaymentOrder>();
        try (ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                orders.add(RowMappers.toOrder(resultSet));
            }
            return orders;
        }
    }

    private static List<OperationRecord> readOperations(PreparedStatement statement) throws SQLException {
        List<OperationRecord> operations = new ArrayList<OperationRecord>();
        try (ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                operations.add(RowMappers.toOperation(resultSet));
            }
            return operations;
        }
    }

    private static List<DeliveryRecord> readDeliveryRecords(PreparedStatement statement) throws SQLException {
        List<DeliveryRecord> records = new ArrayList<DeliveryRecord>();
        try (ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                records.add(RowMappers.toDeliveryRecord(resultSet));
            }
            return records;
        }
    }

    /**
     * Returns null when the key has no row.
     */
    private static String queryMetaValue(Connection connection, String key) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT meta_value FROM xpay_plugin_meta WHERE meta_key=?")) {
            statement.setString(1, key);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? resultSet.getString(1) : null;
            }
        }
    }

    /**
     * Writes SQL NULL for a null Long so nullable BIGINT columns stay NULL instead of 0.
     */
    private static void setNullableLong(PreparedStatement statement, int index, Long value) throws SQLException {
        if (value == null) {
            statement.setNull(index, java.sql.Types.BIGINT);
        } else {
            statement.setLong(index, value.longValue());
        }
    }

    /**
     * Treats two nulls as equal and null against a value as different.
     */
    private static boolean equalsNullSafe(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    private static void checkLimit(int limit) {
        // Accepts 1 to 1000 inclusive, so 0 and 1001 are both rejected before any query.
        if (limit < 1 || limit > 1000) {
            throw new IllegalArgumentException("limit must be 1..1000");
        }
    }

    /**
     * Cuts by char count, e.g. 5000 characters with a 4096 maximum keep the first 4096; null stays
     * null.
     */
    private static String truncate(String value, int maxLength) {
        if (value == null) {
            return null;
        }
        return value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    private static StorageException newFailure(String action, SQLException exception) {
        // The action text and the driver message are combined, and the SQLException is kept as the
        // cause.
        return new StorageException("Failed to " + action + ": " + exception.getMessage(), exception);
    }

    /**
     * Mutable accumulator used only while listRechargeRanking merges its two queries; total starts
     * at zero so adjustments can be added to players who have no paid orders.
     */
    private static final class PlayerTotal {
        private final String key;
        /**
         * Not final because listRechargeRanking replaces it with the name recorded in adjustments.
         */
        private String displayName;
        private BigDecimal total = BigDecimal.ZERO;

        private PlayerTotal(String key, String displayName) {
            this.key = key;
            this.displayName = displayName;
        }
    }
}
