/*
 * Contract for signing data and checking a signature under an EncryptParam, with default helpers
 * for standard Base64 and UTF-8 conversion that implementers inherit.
 */
package shz.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * @see AbstractEncryptManager
 * 签名与编码
 */
public interface EncryptManager {

    String sign(EncryptParam encryptParam, Object data);

    void checkSign(EncryptParam encryptParam, String signature, Object data);

    default String encodeBytes(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    default byte[] decodeString(String s) {
        // Throws IllegalArgumentException when s is not valid Base64.
        return Base64.getDecoder().decode(s);
    }

    default byte[] stringToBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    default String bytesToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
