/*
 * Builds the maps sent in claim and report requests, plus the hash and result id stored with them.
 * Every map is a LinkedHashMap, so key order follows insertion order.
 */
package cn.evberen.minecraft.payment;

import cn.evberen.minecraft.codec.Hashes;
import cn.evberen.minecraft.codec.Json;
import cn.evberen.minecraft.delivery.DeliveryPlan;
import cn.evberen.minecraft.delivery.DeliveryResult;
import cn.evberen.minecraft.storage.DeliveryRecord;
import cn.evberen.minecraft.storage.DeliveryStatus;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * DeliveryPayloads（发货载荷）
 * XPay Minecraft 插件集成组件。
 */
final class DeliveryPayloads {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private DeliveryPayloads() { }
    /**
     * Claim metadata: instance id, snapshot digest, command count and plan hash.
     */
    static Map<String, Object> buildInstanceMeta(String instanceId, DeliveryPlan plan) { Map<String, Object> body = new LinkedHashMap<String, Object>(); body.put("instance_id", instanceId); body.put("reward_snapshot_hash", plan.getCommandsDigest()); body.put("command_count", plan.getCommands().size()); body.put("command_set_hash", plan.getPlanHash()); return body; }
    /**
     * One entry per delivery record, in list order, holding index, hash, mapped status and result
     * text, followed by the overall summary.
     */
    static Map<String, Object> buildCommandResults(List<DeliveryRecord> records, DeliveryResult result) { Map<String, Object> body = new LinkedHashMap<String, Object>(); List<Map<String, Object>> values = new ArrayList<Map<String, Object>>(); for (DeliveryRecord record : records) { Map<String, Object> item = new LinkedHashMap<String, Object>(); item.put("command_index", record.getCommandIndex()); item.put("command_hash", record.getCommandHash()); item.put("status", statusName(record.getStatus())); item.put("result", resultText(record)); values.add(item); } body.put("command_results", values); body.put("summary", result.getSummary()); return body; }
    /**
     * The token is put first, but a delivery_token key inside payload would overwrite it through
     * putAll.
     */
    static Map<String, Object> withDeliveryToken(Map<String, Object> payload, String token) { Map<String, Object> body = new LinkedHashMap<String, Object>(); body.put("delivery_token", token); body.putAll(payload); return body; }
    /**
     * SHA-256 hex of the UTF-8 JSON text, so the same map content in the same key order gives the
     * same hash.
     */
    static String hashPayload(Map<String, Object> payload) { return Hashes.sha256Hex(Json.toJson(payload).getBytes(UTF8)); }
    /**
     * A name-based UUID from a fixed prefix, server id and order number, so the same pair always
     * yields the same id.
     */
    static String resultUuid(String serverId, String orderNo) { return UUID.nameUUIDFromBytes(("xpay-result-v1:" + serverId + ":" + orderNo).getBytes(UTF8)).toString(); }
    /**
     * EXECUTING counts as UNKNOWN because its outcome was never recorded; every status other than
     * SUCCESS, UNKNOWN and EXECUTING is reported as FAILED.
     */
    private static String statusName(DeliveryStatus status) { if (status == DeliveryStatus.SUCCESS) return "SUCCESS"; if (status == DeliveryStatus.UNKNOWN || status == DeliveryStatus.EXECUTING) return "UNKNOWN"; return "FAILED"; }
    /**
     * Stored result text wins. Otherwise PENDING and EXECUTING get fixed explanations, and any
     * other status reports its enum name.
     */
    private static String resultText(DeliveryRecord record) { if (record.getResult() != null && !record.getResult().isEmpty()) return record.getResult(); if (record.getStatus() == DeliveryStatus.PENDING) return "NOT_EXECUTED_AFTER_STOP"; if (record.getStatus() == DeliveryStatus.EXECUTING) return "EXECUTION_STATE_UNKNOWN"; return record.getStatus().name(); }
}
