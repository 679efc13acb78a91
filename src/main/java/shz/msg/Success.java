/*
 * Represents the single success outcome as an enum constant carrying code 200 and its message for
 * SuccessMsg callers.
 */
package shz.msg;

public enum Success implements SuccessMsg {
    OK(200, "成功");

    private final int code;
    private final String msg;

    Success(final int code, final String msg) {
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
