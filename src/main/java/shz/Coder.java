/*
 * Static helpers that turn bytes into a lowercase MD5 hex digest of 32 characters and strings into
 * UTF-8 URL form encoding; checked exceptions are rethrown through PRException.of.
 */
package shz;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class Coder {

    private Coder() {
        throw new IllegalStateException();
    }

    //小写十六进制md5
    public static String md5(final byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw PRException.of(e);
        }
    }

    public static String urlEncode(final String s) {
        // Form encoding turns "a b&c" into "a+b%26c", so a space becomes a plus sign, not %20.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
