/*
 * Marks failure messages as client-side and adds a 400 condition check built on an anonymous
 * FailureMsg.
 */
package shz.msg;

/**
 * 客户端失败, 响应码4xx
 */
public interface ClientFailureMsg extends FailureMsg {

    //条件成立时以400及指定信息抛出异常
    static void requireNon(final boolean condition, final String msg) {
        FailureMsg.fail(400, msg).requireNon(condition);
    }
}
