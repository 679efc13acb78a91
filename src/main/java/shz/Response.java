/*
 * Wraps a result as a response code, message text and optional payload. The ok and fail factories
 * funnel into two-argument versions that build new instances, or return one of two shared
 * instances when no message and no payload are given. The of methods copy code and message from an
 * existing response and put in a new or mapped payload. isOk only compares the code with
 * Success.OK.code().
 */
package shz;

import java.io.Serializable;
import java.util.function.Function;

import shz.msg.FailureMsg;
import shz.msg.ServerFailure;
import shz.msg.Success;
import shz.msg.SuccessMsg;

/**
 * 请求响应包装器 - 规范响应内容
 */
public class Response<T> implements Serializable {
    private static final long serialVersionUID = 4985263968380752221L;
    /**
     * Compared against Success.OK.code() by isOk; the message text plays no part.
     */
    protected int code;
    protected String msg;
    protected T payload;

    /* S 构造器 */

    /**
     * @param code    响应码
     * @param msg     响应信息
     * @param payload 载荷
     */
    public Response(int code, String msg, T payload) {
        this.code = code;
        this.msg = msg;
        this.payload = payload;
    }

    public Response(int code, String msg) {
        this(code, msg, null);
    }

    public Response() {
        // The no-argument form yields the success code and message, which is how the shared
        // SUCCESS instance is built.
        this(Success.OK.code(), Success.OK.msg());
    }

    /* E 构造器 */

    /* S 关键操作 */

    public boolean isOk() {
        return code == Success.OK.code();
    }

    /* E 关键操作 */

    /* S Ok系列 */

    protected static final Response<?> SUCCESS = new Response<>();

    /**
     * 创建携带payload成功的响应封装
     */
    @SuppressWarnings("unchecked")
    public static <T> Response<T> ok(SuccessMsg message, T payload) {
        // A given message only supplies the text; the code stays Success.OK.code() whatever the
        // message is.
        if (message != null)
            return new Response<>(Success.OK.code(), message.msg(), payload);
        // With no message and a null payload the shared SUCCESS is returned; the unchecked cast
        // holds for any T because its payload is null.
        return payload == null ? (Response<T>) SUCCESS : new Response<>(Success.OK.code(), Success.OK.msg(), payload);
    }

    /**
     * 创建非payload成功的响应封装
     */
    public static <T> Response<T> ok(SuccessMsg message) {
        return ok(message, null);
    }

    /**
     * 创建非信息成功的响应封装
     */
    public static <T> Response<T> ok(T payload) {
        return ok(null, payload);
    }

    /**
     * 创建正常成功的响应封装
     */
    public static <T> Response<T> ok() {
        return ok(null, null);
    }

    /* E Ok系列 */

    /* S Fail系列 */

    /** 服务内部错误 */
    protected static final Response<?> SERVER_ERROR = new Response<>(ServerFailure.INTERNAL_ERROR.code(), ServerFailure.INTERNAL_ERROR.msg());

    /**
     * 创建携带payload失败的响应封装
     */
    @SuppressWarnings("unchecked")
    public static <T> Response<T> fail(FailureMsg message, T payload) {
        // Unlike ok, a failure message supplies both the code and the text.
        if (message != null)
            return new Response<>(message.code(), message.msg(), payload);
        // With no message and a null payload the shared SERVER_ERROR is returned, otherwise a new
        // internal-error response carrying the payload.
        return payload == null ? (Response<T>) SERVER_ERROR : new Response<>(ServerFailure.INTERNAL_ERROR.code(), ServerFailure.INTERNAL_ERROR.msg(), payload);
    }

    /**
     * 创建非payload失败的响应封装
     */
    public static <T> Response<T> fail(FailureMsg message) {
        return fail(message, null);
    }

    /**
     * 创建非信息失败的响应封装
     */
    public static <T> Response<T> fail(T payload) {
        return fail(null, payload);
    }

    /**
     * 创建正常失败的响应封装
     */
    public static <T> Response<T> fail() {
        return fail(null, null);
    }

    /* E Fail系列 */

    /* S of系列 */

    public static <T> Response<T> of(Response<?> response, T payload) {
        // A null source gives the shared internal-error response; otherwise its payload is swapped
        // for the new one.
        return response == null ? fail() : new Response<>(response.code, response.msg, payload);
    }

    public static <T, D> Response<T> of(Response<? extends D> response, Function<D, T> mapper) {
        if (response == null || mapper == null) return fail();
        // The mapper receives the source payload even when it is null.
        return new Response<>(response.code, response.msg, mapper.apply(response.payload));
    }

    @SuppressWarnings("unchecked")
    public static <T> Response<T> of(Response<?> response) {
        return of((Response<T>) response, Function.identity());
    }

    public static <T> Response<T> of(boolean flag) {
        // Both branches return the shared instances, so no new object is built.
        return flag ? ok() : fail();
    }

    /* E of系列 */

    /* S getter */

    public final int getCode() {
        return code;
    }

    public final String getMsg() {
        return msg;
    }

    public final T getPayload() {
        return payload;
    }

    /* E getter */

    @Override
    public String toString() {
        return "Response{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", payload=" + payload +
                '}';
    }
}
