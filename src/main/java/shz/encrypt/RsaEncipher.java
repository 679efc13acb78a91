/*
 * RSA key generation and encryption: initKeyPair stores a 2048-bit pair in this instance, and the
 * four encrypt and decrypt methods all go through doFinal, which rebuilds a key from encoded bytes
 * and runs a new Cipher on each call. getKeyPair returns null until initKeyPair has run.
 */
package shz.encrypt;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import shz.PRException;

/**
 * RSA加解密, 公钥为X509编码, 私钥为PKCS8编码
 */
public final class RsaEncipher {
    private KeyPair keyPair;

    private RsaEncipher() {
    }

    //每次返回新实例, 各自持有密钥对
    public static RsaEncipher getInstance() {
        return new RsaEncipher();
    }

    public void initKeyPair() {
        try {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw PRException.of(e);
        }
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public byte[] encryptByPublicKey(byte[] data, byte[] publicKey) {
        return doFinal(Cipher.ENCRYPT_MODE, data, publicKey, true);
    }

    public byte[] decryptByPublicKey(byte[] data, byte[] publicKey) {
        return doFinal(Cipher.DECRYPT_MODE, data, publicKey, true);
    }

    public byte[] encryptByPrivateKey(byte[] data, byte[] privateKey) {
        return doFinal(Cipher.ENCRYPT_MODE, data, privateKey, false);
    }

    public byte[] decryptByPrivateKey(byte[] data, byte[] privateKey) {
        return doFinal(Cipher.DECRYPT_MODE, data, privateKey, false);
    }

    private static byte[] doFinal(int mode, byte[] data, byte[] key, boolean isPublic) {
        try {
            final KeyFactory factory = KeyFactory.getInstance("RSA");
            // Public keys must be X.509 bytes and private keys PKCS#8, the formats getEncoded
            // returns for a generated pair; other bytes raise InvalidKeySpecException, rethrown as
            // PRException.
            final Key k = isPublic ? factory.generatePublic(new X509EncodedKeySpec(key))
                    : factory.generatePrivate(new PKCS8EncodedKeySpec(key));
            // In the standard JDK provider "RSA" means PKCS#1 v1.5 padding, so a 2048-bit key
            // takes at most 256 - 11 = 245 bytes per call; longer data throws
            // IllegalBlockSizeException, rethrown as PRException.
            final Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(mode, k);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw PRException.of(e);
        }
    }
}
