/*
 * Both public methods compute a digest with the JDK's security providers and return it as
 * lower-case hex through the shared hex helper, turning a missing algorithm into
 * IllegalStateException.
 */
package cn.evberen.minecraft.codec;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * SHA-256 and HMAC-SHA256 digests as lower-case hex.
 */
public final class Hashes {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private Hashes() {
    }

    /** Hashes the bytes; null hashes as an empty array. */
    public static String sha256Hex(byte[] data) {
        try {
            // A new MessageDigest per call, so the method keeps no shared state between threads.
            return hex(MessageDigest.getInstance("SHA-256").digest(data == null ? new byte[0] : data));
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("SHA-256 is not available", exception);
        }
    }

    /** HMAC-SHA256 over the UTF-8 message with the UTF-8 key. */
    public static String hmacSha256(String key, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key is the UTF-8 bytes of the string, used as given with no hashing or padding
            // here.
            mac.init(new SecretKeySpec(key.getBytes(UTF8), "HmacSHA256"));
            return hex(mac.doFinal(message.getBytes(UTF8)));
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("HmacSHA256 is not available", exception);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Masking after the shift drops sign extension: byte 0xAF is -81, and (-81 >> 4) & 0xF
            // is 10, so the byte gives "af".
            builder.append(Character.forDigit((value >> 4) & 0xF, 16)).append(Character.forDigit(value & 0xF, 16));
        }
        return builder.toString();
    }
}
