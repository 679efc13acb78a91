/*
 * Runtime exception that carries a numeric code beside its message; of and impossible build it
 * either from a FailureMsg's code and text or, for any other cause, with INTERNAL_ERROR's code.
 */
package shz;

import shz.msg.FailureMsg;
import shz.msg.ServerFailure;

/**
 * 携带响应码与信息的运行时异常
 */
public class PRException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final int code;

    protected PRException(final int code, final String msg, final Throwable cause) {
        super(msg, cause);
        this.code = code;
    }

    public static PRException of(final Throwable t) {
        // Returning the same instance keeps its original code and avoids nesting one PRException
        // inside another.
        if (t instanceof PRException) return (PRException) t;
        return new PRException(ServerFailure.INTERNAL_ERROR.code(), t.getMessage(), t);
    }

    public static PRException of(final FailureMsg msg) {
        return new PRException(msg.code(), msg.msg(), null);
    }

    //不可能到达的分支
    public static PRException impossible() {
        return new PRException(ServerFailure.INTERNAL_ERROR.code(), "impossible", null);
    }

    public final int getCode() {
        return code;
    }
}
