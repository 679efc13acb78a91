/*
 * Builds JDK dynamic proxies that route each call on an interface method to a single executor
 * function, as an InterfaceProxyInvokeParam holding the proxy, method and arguments. invoke
 * answers Object methods itself and checks the executor's result against the method's return type
 * before returning it.
 */
package shz;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Function;

import shz.msg.ServerFailure;

/**
 * 接口代理
 * 根据定义的接口而创建动态代理对象
 */
public final class InterfaceProxy implements InvocationHandler {
    /**
     * Produces the result of each intercepted call and receives the raw argument array, which
     * Proxy passes as null for no-argument methods.
     */
    private final Function<InterfaceProxyInvokeParam, ?> executor;

    /**
     * 代理对象调用参数
     */
    public final static class InterfaceProxyInvokeParam {
        private final Object proxy;
        private final Method method;
        private final Object[] args;

        public Object getProxy() {
            return proxy;
        }

        public Method getMethod() {
            return method;
        }

        public Object[] getArgs() {
            return args;
        }

        InterfaceProxyInvokeParam(Object proxy, Method method, Object[] args) {
            this.proxy = proxy;
            this.method = method;
            this.args = args;
        }
    }

    private InterfaceProxy(Function<InterfaceProxyInvokeParam, ?> executor) {
        this.executor = executor;
    }

    @Override public Object invoke(Object proxy, Method method, Object[] args) {
        // Object methods are answered locally: every proxy hashes to 0, prints as an empty string,
        // and equals only itself.
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
                case "hashCode":
                    return 0;
                case "toString":
                    return "";
                case "equals":
                    return proxy == args[0];
                case "getClass":
                case "notify":
                case "notifyAll":
                case "wait":
                case "clone":
                case "finalize":
                    return null;
                default:
            }
        }
        Object invoke = executor.apply(new InterfaceProxyInvokeParam(proxy, method, args));
        // For void methods the executor's result is discarded, whatever it is.
        if (method.getReturnType() == void.class || method.getReturnType() == Void.class) return null;
        // A null result cannot be unboxed into a primitive return type, so that case goes to
        // requireNon. A non-null result is checked with AccessibleHelp.canCast against the return
        // type.
        ServerFailure.NoSuchMethodException.requireNon(invoke == null && method.getReturnType().isPrimitive());
        if (invoke == null) return null;
        ServerFailure.NoSuchMethodException.requireNon(!AccessibleHelp.canCast(invoke.getClass(), method.getReturnType()));
        return invoke;
    }

    public static <T> T getProxy(Class<T> cls, Function<InterfaceProxyInvokeParam, ?> executor, boolean save) {
        Class<?>[] interfaces;
        // cls must be an interface or directly declare at least one interface, since getInterfaces
        // omits inherited ones.
        Validator.requireNon(Validator.isEmpty(interfaces = cls.getInterfaces())
                && !cls.isInterface());
        if (save) System.getProperties().setProperty("sun.misc.ProxyGenerator.saveGeneratedFiles", "true");
        // For an interface the proxy implements just cls; otherwise it implements the interfaces
        // that cls declares.
        return (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
                cls.isInterface() ? new Class[]{cls} : interfaces, new InterfaceProxy(executor));
    }

    public static <T> T getProxy(Class<T> cls, Function<InterfaceProxyInvokeParam, ?> executor) {
        return getProxy(cls, executor, false);
    }
}
