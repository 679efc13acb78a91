/*
 * Enumerates server-side failures, each holding a fixed code from 500 to 502 and a message that
 * the FailureMsg accessors return unchanged.
 */
package shz.msg;

//服务端失败, 响应码5xx
public enum ServerFailure implements FailureMsg {
    INTERNAL_ERROR(500, "服务内部错误"),
    NoSuchMethodException(501, "没有匹配的方法"),
    UnsupportedOperationException(502, "不支持的操作");

    private final int code;
    private final String msg;

    ServerFailure(final int code, final String msg) {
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
