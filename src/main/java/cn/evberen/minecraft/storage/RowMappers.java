/*
 * Maps the current row of a JDBC ResultSet by column name into a PaymentOrder, DeliveryRecord or
 * OperationRecord; the caller moves the cursor, and each method reads only the current row. Status
 * and type columns are parsed with enum valueOf, and nullable numeric columns go through two
 * helpers that use wasNull, since getLong and getInt return 0 for SQL NULL.
 */
package cn.evberen.minecraft.storage;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

final class RowMappers {
    private RowMappers() {}
    /**
     * Money is read as text and parsed into BigDecimal, keeping the exact decimal value; a NULL
     * money or status column throws NullPointerException, and a status name not in OrderStatus
     * throws IllegalArgumentException.
     */
    static PaymentOrder toOrder(ResultSet set) throws SQLException { return PaymentOrder.builder().setId(set.getLong("id")).setOrderNo(set.getString("order_no")).setCreateIdempotencyKey(set.getString("create_idempotency_key")).setRequestFingerprint(set.getString("request_fingerprint")).setServerId(set.getString("server_id")).setPlayerUuid(set.getString("player_uuid")).setPlayerName(set.getString("player_name")).setMoney(new BigDecimal(set.getString("money"))).setCurrency(set.getString("currency")).setPayType(set.getString("pay_type")).setStatus(OrderStatus.valueOf(set.getString("status"))).setCreatedTime(set.getLong("created_time")).setPaidTime(readNullableLong(set,"paid_time")).setDeliveredTime(readNullableLong(set,"delivered_time")).setUpdatedTime(set.getLong("updated_time")).setLastCheckTime(readNullableLong(set,"last_check_time")).setNextCheckTime(readNullableLong(set,"next_check_time")).setClaimIdempotencyKey(set.getString("claim_idempotency_key")).setClaimFingerprint(set.getString("claim_fingerprint")).setClaimCommandCount(readNullableInt(set,"claim_command_count")).setCommandSetHash(set.getString("command_set_hash")).setResultIdempotencyKey(set.getString("result_idempotency_key")).setResultFingerprint(set.getString("result_fingerprint")).setDeliveryTokenCiphertext(set.getString("delivery_token_ciphertext")).setRewardSnapshotHash(set.getString("reward_snapshot_hash")).setFailStage(set.getString("fail_stage")).setFailCode(set.getString("fail_code")).setVersion(set.getLong("version")).build(); }
    /**
     * The DeliveryRecord constructor checks run on the row, so a negative command_index or a NULL
     * order_no, command, command_hash or status fails the mapping.
     */
    static DeliveryRecord toDeliveryRecord(ResultSet set) throws SQLException { return new DeliveryRecord(set.getLong("id"), set.getString("order_no"), set.getInt("command_index"), set.getString("command"), set.getString("command_hash"), DeliveryStatus.valueOf(set.getString("status")), set.getString("result"), set.getLong("time"), readNullableLong(set,"started_time"), readNullableLong(set,"finished_time")); }
    static OperationRecord toOperation(ResultSet set) throws SQLException { return new OperationRecord(set.getLong("id"), OperationType.valueOf(set.getString("operation_type")), set.getString("idempotency_key"), set.getString("request_fingerprint"), set.getString("request_payload_without_secrets"), set.getString("order_no"), OperationStatus.valueOf(set.getString("status")), set.getInt("attempt_count"), set.getLong("next_attempt_time"), set.getString("lease_owner"), readNullableLong(set,"lease_until"), set.getString("last_error_code"), set.getLong("created_time"), set.getLong("updated_time")); }
    /**
     * wasNull refers to the last column read, so it must follow getLong directly: a NULL column
     * gives 0 and then true and maps to null, while a stored 0 stays 0.
     */
    private static Long readNullableLong(ResultSet set, String column) throws SQLException { long value=set.getLong(column); return set.wasNull()?null:value; }
    private static Integer readNullableInt(ResultSet set, String column) throws SQLException { int value=set.getInt(column); return set.wasNull()?null:value; }
}
