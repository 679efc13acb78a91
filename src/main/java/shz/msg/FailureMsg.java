/*
 * Models a failure as a numeric code plus a message. requireNon turns any instance into a thrown
 * PRException when its condition is true. fail builds an anonymous instance whose accessors return
 * the captured arguments.
 */
package shz.msg;

import shz.PRException;

/**
 * 失败信息, 响应码: 客户端失败4xx, 服务端失败5xx
 */
public interface FailureMsg {

    int code();

    String msg();

    //条件成立时抛出异常
    default void requireNon(final boolean condition) {
        if (condition) throw PRException.of(this);
    }

    static FailureMsg fail(final int code, final String msg) {
        return new FailureMsg() {
            @Override
            public int code() {
                return code;
            }

            @Override
            public String msg() {
                return msg;
            }
        };
    }
}
