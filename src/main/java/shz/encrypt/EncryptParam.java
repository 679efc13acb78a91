/*
 * Immutable holder for the signing key and public key handed to EncryptManager's sign and
 * checkSign.
 */
package shz.encrypt;

/**
 * 签名参数
 */
public class EncryptParam {
    /**
     * 签名秘钥, 拼接在字段值之后参与md5
     */
    protected final String signKey;
    /**
     * 客户端公钥(Base64), 存在时先以其解密签名
     */
    protected final String publicKey;

    public EncryptParam(String signKey, String publicKey) {
        this.signKey = signKey;
        this.publicKey = publicKey;
    }
}
