/*
 * Builds HMAC-SHA256 request signatures with a fixed app id and secret key. Each sign method joins
 * request fields into a newline-separated canonical string ending in the body's SHA-256 hex, then
 * signs that string with the secret through Hashes.
 */
package cn.evberen.minecraft.api;

import cn.evberen.minecraft.codec.Hashes;

import java.nio.charset.Charset;

public final class HmacSigner {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final String appId;
    private final String secretKey;

    public HmacSigner(String appId, String secretKey) {
        this.appId = appId;
        this.secretKey = secretKey;
    }

    public String sign(String method,
                       String path,
                       String timestamp,
                       String nonce,
                       String contentType,
                       String query,
                       byte[] body) {
        // The body enters the signature only through its hash, so the canonical string stays text
        // even for binary bodies.
        String bodyHash = Hashes.sha256Hex(body);
        // Field order and the upper-cased method must match the verifying side exactly; e.g.
        // method "post" and path "/a" start the string "POST\n/a\n". A null query becomes an empty
        // line, so the line count stays fixed.
        String message = method.toUpperCase()
                + "\n" + path
                + "\n" + timestamp
                + "\n" + appId
                + "\n" + nonce
                + "\n" + contentType
                + "\n" + (query == null ? "" : query)
                + "\n" + bodyHash;
        return Hashes.hmacSha256(secretKey, message);
    }

    public String signWithKeyId(String method,
                                String path,
                                String timestamp,
                                String nonce,
                                String contentType,
                                String query,
                                byte[] body,
                                String keyId) {
        String bodyHash = Hashes.sha256Hex(body);
        // Same layout as sign with keyId inserted right after appId, so the two methods give
        // different signatures for the same request.
        String message = method.toUpperCase()
                + "\n" + path
                + "\n" + timestamp
                + "\n" + appId
                + "\n" + keyId
                + "\n" + nonce
                + "\n" + contentType
                + "\n" + (query == null ? "" : query)
                + "\n" + bodyHash;
        return Hashes.hmacSha256(secretKey, message);
    }
}
