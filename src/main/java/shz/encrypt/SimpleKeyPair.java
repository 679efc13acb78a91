/*
 * Immutable pair of private and public key strings with final getters; nothing here checks that
 * they are Base64.
 */
package shz.encrypt;

/**
 * Base64编码的密钥对
 */
public class SimpleKeyPair {
    protected final String privateKey;
    protected final String publicKey;

    public SimpleKeyPair(String privateKey, String publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    public final String getPrivateKey() {
        return privateKey;
    }

    public final String getPublicKey() {
        return publicKey;
    }
}
