/*
 * Tests AbstractEncryptManager through a subclass that exposes decryptKey, building each manager
 * with user.dir pointed at a temporary directory, where the publicKey and privateKey files appear.
 * The tests cover keys being saved, reloaded and reset, a key sealed for one party's public key,
 * and MD5 signatures checked with and without a public key.
 */
package shz.encrypt;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shz.PRException;
import shz.msg.ClientFailure;

class EncryptManagerTest {

    static class Manager extends AbstractEncryptManager {
        String open(String key) {
            return decryptKey(key);
        }
    }

    /**
     * Swaps user.dir only while make runs and restores it in finally, so a failing constructor
     * cannot leave later tests pointing at a temporary directory.
     */
    private static <T> T in(Path dir, Supplier<T> make) {
        String userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", dir.toString());
        try {
            return make.get();
        } finally {
            System.setProperty("user.dir", userDir);
        }
    }

    private static String md5(String s) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        // Positive BigInteger plus %032x keeps leading zero bytes, so the result is always 32 hex
        // digits.
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Test
    void keysAreMadeSavedLoadedAndReset(@TempDir Path dir) throws Exception {
        Manager first = in(dir, Manager::new);
        assertEquals(first.getPublicKey(), Files.readString(dir.resolve("publicKey")));
        assertTrue(Files.size(dir.resolve("privateKey")) > 0);
        Manager second = in(dir, Manager::new);
        assertEquals(first.getPublicKey(), second.getPublicKey());
        for (int i = 0; i < 3; i++) {
            String old = first.getPublicKey();
            in(dir, () -> {
                // Reset runs inside in so the new key files land in dir, which the reload below
                // depends on.
                first.resetKeyPair();
                return null;
            });
            assertNotEquals(old, first.getPublicKey());
            assertEquals("secret" + i, first.open(second.encryptKey("secret" + i, first.getPublicKey())));
            Manager reloaded = in(dir, Manager::new);
            assertEquals(first.getPublicKey(), reloaded.getPublicKey());
            assertEquals("again", reloaded.open(second.encryptKey("again", first.getPublicKey())));
        }
    }

    @Test
    void keyExchange(@TempDir Path server, @TempDir Path client) {
        Manager s = in(server, Manager::new), c = in(client, Manager::new);
        String sealed = s.encryptKey("aes-key-123", c.getPublicKey());
        assertEquals("aes-key-123", c.open(sealed));
        // The server's own private key cannot open a key sealed for the client, so decryptKey
        // throws.
        assertThrows(PRException.class, () -> s.open(sealed));
    }

    @Test
    void signAndCheck(@TempDir Path server, @TempDir Path client) throws Exception {
        Manager s = in(server, Manager::new), c = in(client, Manager::new);
        Map<String, String> data = Map.of("b", "2", "a", "1", "sign", "x", "pl_sign", "y", "null", "z");
        EncryptParam plain = new EncryptParam("key", null);
        String signature = s.sign(plain, data);
        // md5("12key") means values are joined in key order a then b, then the secret is appended,
        // and the sign, pl_sign and null entries are left out.
        assertEquals(md5("12key"), signature);
        s.checkSign(plain, signature, data);
        PRException e = assertThrows(PRException.class, () -> s.checkSign(plain, md5("21key"), data));
        assertEquals(ClientFailure.INVALID_SIGNATURE.code(), e.getCode());

        EncryptParam withKey = new EncryptParam("key", c.getPublicKey());
        // With a public key set, checkSign accepts the plain signature after c signs it again.
        s.checkSign(withKey, c.sign(c.sign(withKey, data)), data);
        assertEquals(ClientFailure.INVALID_SIGNATURE.code(),
                assertThrows(PRException.class, () -> s.checkSign(withKey, c.sign(md5("other")), data)).getCode());
    }
}
