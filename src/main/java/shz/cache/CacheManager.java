/*
 * Wraps a method call with a read-through cache that records empty results under a separate null
 * key; subclasses supply the storage through the abstract hooks. For select operations, execute
 * checks the key match, the null marker and the stored value before falling through to the real
 * call. A caller that cannot claim setPossibleNull waits one timeout and retries those lookups
 * once. after runs for each call that reaches the method, and an empty successful result is
 * recorded as null.
 */
package shz.cache;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;

import shz.PRException;
import shz.Response;
import shz.Validator;

public abstract class CacheManager {

    //是否是查询
    protected abstract boolean isSelect(CacheOperate operate);

    //是否为空值
    protected abstract boolean isNull(CacheParam cacheParam);

    //获取
    protected abstract Object get(CacheParam cacheParam);

    //是否不匹配缓存键
    protected abstract boolean notMatch(CacheParam cacheParam);

    //设置可能为空
    protected abstract boolean setPossibleNull(CacheParam cacheParam);

    //响应是否为空
    protected boolean responseIsEmpty(final Object response) {
        // A Response counts as empty by its payload, not by itself.
        return response instanceof Response ? Validator.isEmpty(((Response) response).getPayload()) : Validator.isEmpty(response);
    }

    //添加空值
    protected abstract void setNull(CacheParam cacheParam);

    //移除可能为空
    protected void removePossibleNull(final CacheParam cacheParam) {
    }

    //任务后
    protected abstract void after(CacheParam cacheParam, Object response);

    //获取空值key
    protected abstract String getNullKey(CacheParam cacheParam);

    //获取缓存参数
    protected abstract CacheParam cacheParam(Method method, Object[] args);

    //执行
    public final Object execute(final Method method, final Object[] args, final Function<Object[], Object> execute) {
        final CacheParam cacheParam = cacheParam(method, args);
        // With no parameters there is no caching: the method runs directly and after is not
        // called.
        if (cacheParam == null) return execute.apply(args);
        final Class<?> returnType = method.getReturnType();
        boolean possible = false, failed = false;
        Object response = null;
        if (isSelect(cacheParam.operate)) {
            if (notMatch(cacheParam)) return Validator.empty(returnType);
            // nullKey is set before isNull, get and setPossibleNull run in this branch, so those
            // hooks can read it.
            cacheParam.nullKey(getNullKey(cacheParam));
            if (isNull(cacheParam)) return Validator.empty(returnType);
            response = get(cacheParam);
            if (!responseIsEmpty(response)) return response;
            if (!(possible = setPossibleNull(cacheParam))) {
                // The latch is never counted down, so this is a timed pause of timeout in unit;
                // with CacheParam.of defaults that is one day.
                final CountDownLatch latch = new CountDownLatch(1);
                try {
                    latch.await(cacheParam.timeout, cacheParam.unit);
                } catch (final InterruptedException e) {
                    // Restores the interrupt flag and goes on to the second lookup.
                    Thread.currentThread().interrupt();
                }
                if (isNull(cacheParam)) return Validator.empty(returnType);
                response = get(cacheParam);
                if (!responseIsEmpty(response)) return response;
                // A second failed claim gives up with an empty value and never calls the method.
                if (!(possible = setPossibleNull(cacheParam))) return Validator.empty(returnType);
            }
        }
        try {
            response = execute.apply(args);
            return response;
        } catch (final Throwable t) {
            failed = true;
            // Any Throwable is rethrown through PRException.of after after() and the cleanup below
            // have run.
            throw PRException.of(t);
        } finally {
            try {
                // response is still null here when the call threw.
                after(cacheParam, response);
            } finally {
                if (possible) {
                    try {
                        //调用失败时不缓存空值
                        if (!failed && responseIsEmpty(response)) setNull(cacheParam);
                    } finally {
                        // Runs even if after or setNull throws, so a claim taken by
                        // setPossibleNull is released.
                        removePossibleNull(cacheParam);
                    }
                }
            }
        }
    }

}
