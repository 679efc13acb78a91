/*
 * Holds this side's RSA key pair and uses it to exchange secret keys with clients and to produce
 * and check signatures. On construction the pair is read as text from the files privateKey and
 * publicKey in the working directory; if either is missing or blank, a new pair is generated and
 * written there. Keys are kept as raw byte arrays and converted to and from text with encodeBytes
 * and decodeString. Data signatures are an MD5 of the object's field values, taken in sorted
 * field-name order, followed by a shared sign key, and may be RSA-wrapped by the sender.
 */
package shz.encrypt;

import java.io.File;
import java.text.Collator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import shz.Coder;
import shz.FileHelp;
import shz.PropHelp;
import shz.ToList;
import shz.Validator;
import shz.msg.ClientFailure;

/**
 * @see EncryptManager
 */
public abstract class AbstractEncryptManager implements EncryptManager {
    /**
     * RsaEncipher
     *
     * @see shz.encrypt.RsaEncipher
     */
    protected final RsaEncipher rsaEncipher = RsaEncipher.getInstance();
    /**
     * 私钥
     */
    protected byte[] privateKey;
    /**
     * 公钥
     */
    protected byte[] publicKey;

    /**
     * getKeyPair and saveKeyPair run here, before any subclass constructor body, so overrides
     * cannot rely on subclass fields.
     */
    protected AbstractEncryptManager() {
        final SimpleKeyPair keyPair = getKeyPair();
        // A pair with either half blank counts as absent and is replaced by a fresh one.
        if (keyPair == null || Validator.isBlank(keyPair.privateKey) || Validator.isBlank(keyPair.publicKey)) {
            rsaEncipher.initKeyPair();
            this.privateKey = rsaEncipher.getKeyPair().getPrivate().getEncoded();
            this.publicKey = rsaEncipher.getKeyPair().getPublic().getEncoded();
            saveKeyPair(new SimpleKeyPair(encodeBytes(privateKey), encodeBytes(publicKey)));
        } else {
            this.privateKey = decodeString(keyPair.privateKey);
            this.publicKey = decodeString(keyPair.publicKey);
        }
    }

    protected SimpleKeyPair getKeyPair() {
        try {
            final String rsaKeyDir = System.getProperty("user.dir");
            // All whitespace is stripped, so keys wrapped over several lines read back as one
            // string.
            final String privateKey = FileHelp.readString(new File(rsaKeyDir, "privateKey")).replaceAll("\\s+", "");
            // The public key file is not read when the private key is blank.
            if (Validator.isBlank(privateKey)) return null;
            final String publicKey = FileHelp.readString(new File(rsaKeyDir, "publicKey")).replaceAll("\\s+", "");
            return Validator.isBlank(publicKey) ? null : new SimpleKeyPair(privateKey, publicKey);
        } catch (Throwable t) {
            return null;
        }
    }

    protected void saveKeyPair(SimpleKeyPair keyPair) {
        // Incomplete pairs are not written, and no error is raised.
        if (keyPair == null || Validator.isBlank(keyPair.getPrivateKey()) || Validator.isBlank(keyPair.getPublicKey())) return;
        final String rsaKeyDir = System.getProperty("user.dir");
        FileHelp.writeChars(new File(rsaKeyDir, "privateKey"), keyPair.getPrivateKey().toCharArray());
        FileHelp.writeChars(new File(rsaKeyDir, "publicKey"), keyPair.getPublicKey().toCharArray());
    }

    /**
     * Replaces the keys in memory and on disk; text encrypted with the old public key can no
     * longer be read by decryptKey.
     */
    public final void resetKeyPair() {
        rsaEncipher.initKeyPair();
        privateKey = rsaEncipher.getKeyPair().getPrivate().getEncoded();
        publicKey = rsaEncipher.getKeyPair().getPublic().getEncoded();
        saveKeyPair(new SimpleKeyPair(encodeBytes(privateKey), encodeBytes(publicKey)));
    }

    /**
     * 获取公钥
     */
    public final String getPublicKey() {
        return encodeBytes(publicKey);
    }

    /**
     * 加密秘钥
     *
     * @param key       秘钥
     * @param publicKey 客户端公钥
     */
    public final String encryptKey(String key, String publicKey) {
        // Encrypts with the client's public key, so only the holder of the matching private key
        // can read the result.
        return encodeBytes(rsaEncipher.encryptByPublicKey(stringToBytes(key), decodeString(publicKey)));
    }

    protected final String decryptKey(String key) {
        // Reverses an encryption a client made with the value of getPublicKey().
        return bytesToString(rsaEncipher.decryptByPrivateKey(decodeString(key), privateKey));
    }

    public final String sign(String signature) {
        // Encrypted with the private key, so anyone holding getPublicKey() can recover the text.
        return encodeBytes(rsaEncipher.encryptByPrivateKey(stringToBytes(signature), privateKey));
    }

    @Override
    public String sign(EncryptParam encryptParam, Object data) {
        final Map<String, String> map = PropHelp.fieldValueMap(data);
        final Set<String> keys = map.keySet();
        // The keys "null", "sign" and "pl_sign" are left out, so a signature field does not sign
        // itself.
        final List<String> list = ToList.explicitCollect(
                keys.stream().filter(k -> !"null".equals(k) && !"sign".equals(k) && !"pl_sign".equals(k)),
                keys.size()
        );
        // Uses Chinese-locale collation; e.g. fields b="2" and a="1" with signKey "k" give the
        // text "12k" to hash.
        list.sort(Collator.getInstance(Locale.CHINA));
        // Values are joined with no separator, in sorted name order, before signKey is appended.
        return Coder.md5(stringToBytes(
                String.join("", ToList.explicitCollect(list.stream().map(map::get), list.size()))
                        + encryptParam.signKey
        ));
    }

    @Override
    public final void checkSign(EncryptParam encryptParam, String signature, Object data) {
        // When a sender public key is set, the incoming signature is first RSA-decrypted with it,
        // which matches a signature produced by private-key encryption such as sign(String).
        if(Validator.nonBlank(encryptParam.publicKey)) signature = bytesToString(rsaEncipher.decryptByPublicKey(
                decodeString(signature),
                decodeString(encryptParam.publicKey)
        ));
        // Recomputes the MD5 and passes the mismatch flag to INVALID_SIGNATURE.requireNon.
        ClientFailure.INVALID_SIGNATURE.requireNon(!Objects.equals(sign(encryptParam, data), signature));
    }
}
