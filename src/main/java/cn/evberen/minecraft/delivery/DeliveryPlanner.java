package cn.evberen.minecraft.delivery;

import cn.evberen.minecraft.storage.DeliveryRecord;
import cn.evberen.minecraft.storage.PaymentOrder;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class DeliveryPlanner {
    private DeliveryPlanner() {
    }

    public static DeliveryPlan buildPlan(PaymentOrder order, List<String> commands, long createdAt) {
        if (commands == null || commands.isEmpty()) {
            throw new IllegalArgumentException("At least one reward command is required");
        }
        List<DeliveryRecord> records = new ArrayList<DeliveryRecord>();
        List<String> normalized = new ArrayList<String>();
        for (int i = 0; i < commands.size(); i++) {
            String command = normalizeCommand(commands.get(i));
            String expanded = expandPlaceholders(command, order);
            String hash = "sha256:" + toHex(sha256(expanded.getBytes(StandardCharsets.UTF_8)));
            records.add(DeliveryRecord.create(order.getOrderNo(), i, expanded, hash, createdAt));
            normalized.add(command);
        }
        String digest = digestCommands(normalized);
        List<String> hashInput = new ArrayList<String>();
        for (DeliveryRecord record : records) {
            hashInput.add(Integer.toString(record.getCommandIndex()));
            hashInput.add(record.getCommandHash());
        }
        return new DeliveryPlan(order.getOrderNo(), digest, digestCommands(hashInput), records);
    }

    public static String expandPlaceholders(String command, PaymentOrder order) {
        String money = order.getMoney().stripTrailingZeros().toPlainString();
        return command.replace("%player%", order.getPlayerName())
                .replace("%uuid%", order.getPlayerUuid())
                .replace("%money%", money)
                .replace("%order%", order.getOrderNo());
    }

    private static String normalizeCommand(String source) {
        if (source == null) {
            throw new IllegalArgumentException("Reward command cannot be null");
        }
        String command = source.trim();
        while (command.startsWith("/")) {
            command = command.substring(1);
        }
        if (command.isEmpty() || command.indexOf('\n') >= 0
                || command.indexOf('\r') >= 0 || command.indexOf('\u0000') >= 0) {
            throw new IllegalArgumentException("Reward command is empty or contains a control character");
        }
        return command;
    }

    private static String digestCommands(List<String> commands) {
        MessageDigest digest = newSha256Digest();
        for (String command : commands) {
            byte[] bytes = command.getBytes(StandardCharsets.UTF_8);
            // Length-prefix each entry so entry boundaries are unambiguous
            digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
            digest.update(bytes);
        }
        return "sha256:" + toHex(digest.digest());
    }

    private static byte[] sha256(byte[] input) {
        return newSha256Digest().digest(input);
    }

    private static MessageDigest newSha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder output = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return output.toString();
    }
}
