/*
 * Declares a key-value cache whose operations, except clear, have no-op or empty defaults, so
 * implementations override only what they support. Also holds static helpers that build string
 * cache keys from method arguments. The array form picks out the annotated parameters and passes
 * each one to the single-argument form, joining the parts with colons.
 */
package shz.cache;

import java.lang.annotation.Annotation;
import java.lang.reflect.Parameter;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import shz.PropHelp;
import shz.Validator;

public interface Cache<K, V> {

    //获取
    default V get(K key) {
        return null;
    }

    //获取
    default V get(K key, long expireTimestamp) {
        return null;
    }

    //存放
    default void put(K key, V val) {
    }

    //存放
    default void put(K key, V val, long expireTimestamp) {
    }

    //是否包含key
    default boolean containsKey(K key) {
        return false;
    }

    //大小
    default int size() {
        return 0;
    }

    //删除
    default void delete(K key) {
    }

    //删除
    default void delete(Set<K> keys) {
        if (Validator.isEmpty(keys)) return;
        // Removes keys one at a time through delete(K), so a class that keeps the default delete
        // removes nothing.
        keys.forEach(this::delete);
    }

    //清空
    void clear();

    //生成key
    static <A extends Annotation> String generateKey(
            final String key, final Object[] args, final Parameter[] parameters, final Class<A> annotationClass, final Function<A, String[]> keys
    ) {
        // Returns key unchanged when Validator reports no arguments.
        if (Validator.isEmpty(args)) return key;
        final int len = args.length;
        // Each argument must pair with the parameter at the same index.
        if (len != parameters.length) throw new IllegalArgumentException();
        final StringBuilder sb = new StringBuilder();
        boolean flag = Validator.nonBlank(key);
        if (flag) sb.append(key);
        for (int i = 0; i < len; ++i) {
            final A annotation = parameters[i].getAnnotation(annotationClass);
            if (annotation != null) {
                if (flag) sb.append(":");
                else flag = true;
                // Each annotated argument adds one part built with a null prefix, so key is not
                // repeated; unannotated arguments add nothing.
                sb.append(generateKey(null, args[i], keys.apply(annotation)));
            }
        }
        return sb.toString();
    }

    //生成key
    static String generateKey(final String key, final Object arg, final String... keys) {
        final StringBuilder sb = new StringBuilder();
        boolean flag = Validator.nonBlank(key);
        if (flag) sb.append(key);
        final Map<String, String> map = PropHelp.fieldValueMap(arg);
        // With no field values, the names in keys are joined as they are (keys a and b give a:b),
        // otherwise the argument's toString is used; a null arg with no keys adds nothing.
        if (map.isEmpty()) {
            if (Validator.nonEmpty(keys)) {
                if (flag) sb.append(":");
                sb.append(String.join(":", keys));
            } else if (arg != null) {
                if (flag) sb.append(":");
                sb.append(arg.toString());
            }
        } else {
            // Sorting also reorders the passed keys array, since Arrays.asList is backed by it; a
            // listed name missing from map is appended as name-null.
            final List<String> list = Validator.isEmpty(keys) ? new ArrayList<>(map.keySet()) : Arrays.asList(keys);
            list.sort(Collator.getInstance(Locale.CHINA));
            String k = list.get(0);
            if (flag) sb.append(":");
            // Parts read name-value: map {id=7, name=x} with prefix user gives user:id-7:name-x.
            sb.append(k).append("-").append(map.get(k));
            final int size = list.size();
            for (int i = 1; i < size; ++i) {
                k = list.get(i);
                sb.append(":").append(k).append("-").append(map.get(k));
            }
        }
        return sb.toString();
    }

}
