/*
 * Supplies the SQLite schema as one static array of DDL strings; nothing here opens a connection
 * or executes SQL. xpay_orders is the hub, and gift orders and delivery records point back to it
 * through order_no. A delivery record is unique per order_no and command_index, so each command of
 * an order has at most one row. Cumulative reward claims use player_uuid and reward_id as their
 * primary key, so a player holds at most one claim row per reward. Operations are unique per
 * operation_type and idempotency_key, and several indexes begin with status followed by a time
 * column.
 */
package cn.evberen.minecraft.storage;

/**
 * Holds the DDL that builds the SQLite store. Every statement uses IF NOT EXISTS, so the full list
 * can run on each start against an existing file. For the same reason, editing a column here never
 * changes a table that already exists.
 */
final class SqliteSchema {
  /**
   * The private constructor blocks instantiation, so the class is used only through its static
   * STATEMENTS array.
   */
  private SqliteSchema() {
  }

  /**
   * Order matters: each CREATE INDEX fails if its table does not exist yet, so an index must stay
   * after its table. xpay_orders comes before the tables whose foreign keys reference order_no.
   * Money and price columns are TEXT so amounts such as "12.50" keep their exact decimal digits.
   * The CHECK lists reject any status, pay type, operation or currency string not written in them,
   * so a new value needs a matching CHECK change. The nullable UNIQUE key columns allow many rows
   * holding NULL under SQLite, and are enforced only once filled.
   */
  static final String[] STATEMENTS = {
      "CREATE TABLE IF NOT EXISTS xpay_orders ("
          + "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
          + "order_no TEXT NOT NULL UNIQUE,"
          + "create_idempotency_key TEXT NOT NULL UNIQUE,"
          + "request_fingerprint TEXT NOT NULL,"
          + "server_id TEXT NOT NULL,"
          + "player_uuid TEXT NOT NULL,"
          + "player_name TEXT NOT NULL,"
          + "money TEXT NOT NULL,"
          + "currency TEXT NOT NULL DEFAULT 'CNY',"
          + "pay_type TEXT NOT NULL,"
          + "status TEXT NOT NULL,"
          + "created_time INTEGER NOT NULL,"
          + "paid_time INTEGER,"
          + "delivered_time INTEGER,"
          + "updated_time INTEGER NOT NULL,"
          + "last_check_time INTEGER,"
          + "next_check_time INTEGER,"
          + "claim_idempotency_key TEXT UNIQUE,"
          + "claim_fingerprint TEXT,"
          + "claim_command_count INTEGER,"
          + "command_set_hash TEXT,"
          + "result_idempotency_key TEXT UNIQUE,"
          + "result_fingerprint TEXT,"
          + "delivery_token_ciphertext TEXT,"
          + "reward_snapshot_hash TEXT,"
          + "fail_stage TEXT,"
          + "fail_code TEXT,"
          + "version INTEGER NOT NULL DEFAULT 0,"
          + "CHECK(currency='CNY'),"
          + "CHECK(pay_type IN ('alipay','wechat')),"
          + "CHECK(status IN ('WAIT_PAY','PAY_SUCCESS','DELIVERING','FINISHED','FAILED')))",
      "CREATE INDEX IF NOT EXISTS idx_xpay_orders_poll ON xpay_orders(status,next_check_time)",
      "CREATE INDEX IF NOT EXISTS idx_xpay_orders_player ON xpay_orders(player_uuid,status,created_time)",
      "CREATE TABLE IF NOT EXISTS mcxpay_gift_orders ("
          + "order_no TEXT NOT NULL PRIMARY KEY,"
          + "player_uuid TEXT NOT NULL,"
          + "gift_id TEXT NOT NULL,"
          + "gift_name TEXT NOT NULL,"
          + "price TEXT NOT NULL,"
          + "commands_json TEXT NOT NULL,"
          + "created_time INTEGER NOT NULL,"
          + "FOREIGN KEY(order_no) REFERENCES xpay_orders(order_no))",
      "CREATE INDEX IF NOT EXISTS idx_mcxpay_gift_player ON mcxpay_gift_orders(player_uuid,gift_id)",
      "CREATE TABLE IF NOT EXISTS mcxpay_gift_reservations ("
          + "request_id TEXT NOT NULL PRIMARY KEY,"
          + "player_uuid TEXT NOT NULL,"
          + "player_name TEXT NOT NULL,"
          + "gift_id TEXT NOT NULL,"
          + "gift_name TEXT NOT NULL,"
          + "price TEXT NOT NULL,"
          + "commands_json TEXT NOT NULL,"
          + "created_time INTEGER NOT NULL,"
          + "expire_time INTEGER NOT NULL,"
          + "order_no TEXT)",
      "CREATE INDEX IF NOT EXISTS idx_mcxpay_gift_reservation_limit ON mcxpay_gift_reservations(player_uuid,gift_id,expire_time,order_no)",
      "CREATE TABLE IF NOT EXISTS mcxpay_recharge_adjustments ("
          + "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
          + "player_uuid TEXT NOT NULL,"
          + "player_name TEXT NOT NULL,"
          + "delta TEXT NOT NULL,"
          + "operation TEXT NOT NULL,"
          + "operator TEXT NOT NULL,"
          + "created_time INTEGER NOT NULL,"
          + "CHECK(operation IN ('ADD','TAKE','SET')))",
      "CREATE INDEX IF NOT EXISTS idx_mcxpay_recharge_adjustments_player ON mcxpay_recharge_adjustments(player_uuid,created_time)",
      "CREATE TABLE IF NOT EXISTS mcxpay_cumulative_reward_claims ("
          + "player_uuid TEXT NOT NULL,"
          + "reward_id TEXT NOT NULL,"
          + "player_name TEXT NOT NULL,"
          + "reward_name TEXT NOT NULL,"
          + "required_total TEXT NOT NULL,"
          + "status TEXT NOT NULL,"
          + "commands_json TEXT NOT NULL,"
          + "created_time INTEGER NOT NULL,"
          + "completed_time INTEGER,"
          + "PRIMARY KEY(player_uuid,reward_id),"
          + "CHECK(status IN ('EXECUTING','CLAIMED','UNKNOWN')))",
      "CREATE INDEX IF NOT EXISTS idx_mcxpay_cumulative_claim_status ON mcxpay_cumulative_reward_claims(status,created_time)",
      "CREATE TABLE IF NOT EXISTS xpay_delivery_records ("
          + "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
          + "order_no TEXT NOT NULL,"
          + "command_index INTEGER NOT NULL,"
          + "command TEXT NOT NULL,"
          + "command_hash TEXT NOT NULL,"
          + "status TEXT NOT NULL,"
          + "result TEXT,"
          + "time INTEGER NOT NULL,"
          + "started_time INTEGER,"
          + "finished_time INTEGER,"
          + "UNIQUE(order_no,command_index),"
          + "FOREIGN KEY(order_no) REFERENCES xpay_orders(order_no),"
          + "CHECK(command_index>=0),"
          + "CHECK(status IN ('PENDING','EXECUTING','SUCCESS','FAILED','UNKNOWN')))",
      "CREATE INDEX IF NOT EXISTS idx_xpay_delivery_status ON xpay_delivery_records(order_no,status)",
      "CREATE TABLE IF NOT EXISTS xpay_operations ("
          + "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
          + "operation_type TEXT NOT NULL,"
          + "idempotency_key TEXT NOT NULL,"
          + "request_fingerprint TEXT NOT NULL,"
          + "request_payload_without_secrets TEXT NOT NULL,"
          + "order_no TEXT,"
          + "status TEXT NOT NULL,"
          + "attempt_count INTEGER NOT NULL DEFAULT 0,"
          + "next_attempt_time INTEGER NOT NULL,"
          + "lease_owner TEXT,"
          + "lease_until INTEGER,"
          + "last_error_code TEXT,"
          + "created_time INTEGER NOT NULL,"
          + "updated_time INTEGER NOT NULL,"
          + "UNIQUE(operation_type,idempotency_key),"
          + "CHECK(operation_type IN ('CREATE_ORDER','CLAIM_DELIVERY','REPORT_DELIVERY')),"
          + "CHECK(status IN ('PENDING','IN_FLIGHT','SUCCEEDED','PERMANENT_FAILED')))",
      "CREATE INDEX IF NOT EXISTS idx_xpay_operations_due ON xpay_operations(status,next_attempt_time,lease_until)",
      "CREATE TABLE IF NOT EXISTS xpay_schema_version (version INTEGER NOT NULL PRIMARY KEY,installed_time INTEGER NOT NULL)",
      "CREATE TABLE IF NOT EXISTS xpay_plugin_meta (meta_key TEXT NOT NULL PRIMARY KEY,meta_value TEXT NOT NULL,updated_time INTEGER NOT NULL)",
      "CREATE TABLE IF NOT EXISTS xpay_logs ("
          + "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
          + "type TEXT NOT NULL,"
          + "content TEXT NOT NULL,"
          + "order_no TEXT,"
          + "time INTEGER NOT NULL)"
  };
}
