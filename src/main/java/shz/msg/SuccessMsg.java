package shz.msg;

/**
 * 成功信息, 响应码200
 */
public interface SuccessMsg {

    /**
     * Kept apart from FailureMsg, so a success value cannot reach requireNon or fail.
     */
    int code();

    String msg();
}
