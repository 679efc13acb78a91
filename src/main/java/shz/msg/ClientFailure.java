/*
 * Enumerates fixed client failures. Each pairs a 4xx response code with its message, and the
 * ClientFailureMsg accessors return both unchanged.
 */
package shz.msg;

public enum ClientFailure implements ClientFailureMsg {
    INVALID_SIGNATURE(401, "签名无效");

    private final int code;
    private final String msg;

    ClientFailure(final int code, final String msg) {
        this.code = code;
        this.msg = msg;
    }

    @Override
    public int code() {
        return code;
    }

    @Override
    public String msg() {
        return msg;
    }
}
