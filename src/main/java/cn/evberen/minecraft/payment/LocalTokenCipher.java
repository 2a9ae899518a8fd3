/*
 * Encrypts and decrypts short text values with AES-GCM, using a 32-byte key that the constructor
 * derives once from a token and server id via HKDF-SHA256. Each ciphertext is bound to the server
 * id and an order number through associated data, so decrypting under a different order number or
 * server id fails authentication. Encoded values carry a "v1:" tag and the key id, and decrypt
 * accepts only its own instance's prefix. Temporary arrays holding secrets or plaintext are zeroed
 * in finally blocks.
 */
package cn.evberen.minecraft.payment;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class LocalTokenCipher {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String HKDF_INFO = "xpay-plugin-local-secret-v1";
    private static final String DELIVERY_TOKEN_LABEL = "delivery_token";
    private final String serverId;
    private final String keyId;
    /**
     * AES-256 key from hkdf, with serverId as salt, shared by encrypt and decrypt for the
     * instance's lifetime.
     */
    private final byte[] derivedKey;
    private final SecureRandom random = new SecureRandom();

    public LocalTokenCipher(String token, String serverId) {
        this(token, serverId, "default");
    }

    public LocalTokenCipher(String token, String serverId, String keyId) {
        // keyId is limited to 1 to 64 letters, digits, dots, underscores or hyphens, which keeps
        // ':' out of it so the encoded prefix stays unambiguous.
        if (token == null || token.isEmpty() || serverId == null || serverId.isEmpty()
                || keyId == null || !keyId.matches("[A-Za-z0-9._-]{1,64}")) {
            throw new IllegalArgumentException("token, serverId and a valid keyId are required");
        }
        this.serverId = serverId;
        this.keyId = keyId;
        byte[] tokenBytes = token.getBytes(UTF8);
        try {
            derivedKey = hkdf(tokenBytes, serverId.getBytes(UTF8), HKDF_INFO.getBytes(UTF8), 32);
        } finally {
            // The token bytes are wiped even if key derivation throws.
            Arrays.fill(tokenBytes, (byte) 0);
        }
    }

    public String encrypt(String orderNo, String plaintext) {
        if (plaintext == null || plaintext.isEmpty()) {
            throw new IllegalArgumentException("plaintext is required");
        }
        // A fresh random 12-byte nonce is drawn on every call and stored in front of the output,
        // because GCM must never reuse a nonce under the same key.
        byte[] nonce = new byte[12];
        random.nextBytes(nonce);
        byte[] input = plaintext.getBytes(UTF8);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(derivedKey, "AES"), new GCMParameterSpec(128, nonce));
            // The same orderNo must be given to decrypt, or tag verification fails.
            cipher.updateAAD(buildAad(orderNo));
            byte[] ciphertext = cipher.doFinal(input);
            // Output layout: nonce followed by ciphertext and tag
            byte[] output = new byte[nonce.length + ciphertext.length];
            System.arraycopy(nonce, 0, output, 0, nonce.length);
            System.arraycopy(ciphertext, 0, output, nonce.length, ciphertext.length);
            // Example: a 5-byte plaintext gives 5 ciphertext bytes plus a 16-byte tag, plus the
            // 12-byte nonce, 33 bytes in all, which encodes to 44 unpadded base64url characters.
            return "v1:" + keyId + ":" + Base64.getUrlEncoder().withoutPadding().encodeToString(output);
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException("Unable to encrypt local delivery token", error);
        } finally {
            Arrays.fill(input, (byte) 0);
            Arrays.fill(nonce, (byte) 0);
        }
    }

    public String decrypt(String orderNo, String encoded) {
        // Values from another key id or version are rejected before any decoding.
        String prefix = "v1:" + keyId + ":";
        if (encoded == null || !encoded.startsWith(prefix)) {
            throw new IllegalArgumentException("Unsupported local ciphertext key or version");
        }
        byte[] data;
        try {
            data = Base64.getUrlDecoder().decode(encoded.substring(prefix.length()));
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("Invalid local ciphertext encoding", error);
        }
        // 28 bytes is a 12-byte nonce plus a 16-byte tag, the size produced for an empty
        // plaintext.
        if (data.length < 28) {
            throw new IllegalArgumentException("Local ciphertext is too short");
        }
        byte[] nonce = Arrays.copyOfRange(data, 0, 12);
        byte[] ciphertext = Arrays.copyOfRange(data, 12, data.length);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(derivedKey, "AES"), new GCMParameterSpec(128, nonce));
            cipher.updateAAD(buildAad(orderNo));
            // doFinal checks the tag, so a wrong key, orderNo or serverId, or altered bytes, throw
            // a GeneralSecurityException, which is rethrown as IllegalStateException.
            byte[] plaintext = cipher.doFinal(ciphertext);
            try {
                return new String(plaintext, UTF8);
            } finally {
                Arrays.fill(plaintext, (byte) 0);
            }
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException("Unable to authenticate local delivery token", error);
        } finally {
            Arrays.fill(data, (byte) 0);
            Arrays.fill(nonce, (byte) 0);
            Arrays.fill(ciphertext, (byte) 0);
        }
    }

    private byte[] buildAad(String orderNo) {
        if (orderNo == null || orderNo.isEmpty()) {
            throw new IllegalArgumentException("orderNo is required");
        }
        // Example: serverId "s1" and orderNo "A1" give the associated data
        // "s1\nA1\ndelivery_token".
        return (serverId + "\n" + orderNo + "\n" + DELIVERY_TOKEN_LABEL).getBytes(UTF8);
    }

    // HKDF-SHA256: extract with the salt, then expand with the info to the requested length
    private static byte[] hkdf(byte[] ikm, byte[] salt, byte[] info, int length) {
        byte[] prk = hmacSha256(salt, ikm);
        byte[] output = new byte[length];
        byte[] previous = new byte[0];
        int offset = 0;
        int counter = 1;
        try {
            // Each block is HMAC(prk, previous block, info, counter byte). A length of 32 needs
            // only one iteration, because each HMAC-SHA256 block is 32 bytes long.
            while (offset < length) {
                byte[] input = new byte[previous.length + info.length + 1];
                System.arraycopy(previous, 0, input, 0, previous.length);
                System.arraycopy(info, 0, input, previous.length, info.length);
                input[input.length - 1] = (byte) counter++;
                byte[] next = hmacSha256(prk, input);
                Arrays.fill(input, (byte) 0);
                int count = Math.min(next.length, length - offset);
                System.arraycopy(next, 0, output, offset, count);
                offset += count;
                Arrays.fill(previous, (byte) 0);
                previous = next;
            }
            return output;
        } finally {
            Arrays.fill(previous, (byte) 0);
            Arrays.fill(prk, (byte) 0);
        }
    }

    private static byte[] hmacSha256(byte[] key, byte[] input) {
        try {
            // A new Mac is created on each call, so no state is shared between calls.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(input);
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException("HmacSHA256 unavailable", error);
        }
    }
}
