/*
 * Static checks for emptiness, blankness and nulls, requireNon helpers that hand a condition to
 * ServerFailure.INTERNAL_ERROR, and empty, which returns a zero value for a class.
 */
package shz;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import shz.msg.ServerFailure;

public final class Validator {

    private Validator() {
        throw new IllegalStateException();
    }

    //null, 空字符序列, 空集合, 空Map, 空数组
    public static boolean isEmpty(final Object obj) {
        if (obj == null) return true;
        if (obj instanceof CharSequence) return ((CharSequence) obj).length() == 0;
        if (obj instanceof Collection) return ((Collection<?>) obj).isEmpty();
        if (obj instanceof Map) return ((Map<?, ?>) obj).isEmpty();
        // Any other object, such as an Integer, counts as non-empty; primitive arrays are handled
        // too, since Array.getLength accepts any array.
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }

    public static boolean nonEmpty(final Object obj) {
        return !isEmpty(obj);
    }

    //null或仅有空白字符
    public static boolean isBlank(final CharSequence cs) {
        // Whitespace is judged by String.isBlank, so "" and " \t" are both blank.
        return cs == null || cs.toString().isBlank();
    }

    public static boolean nonBlank(final CharSequence cs) {
        return !isBlank(cs);
    }

    public static boolean isAnyNull(final Object... objects) {
        // With no arguments the loop does not run and the result is false.
        for (final Object obj : objects) if (obj == null) return true;
        return false;
    }

    //条件成立时抛出异常
    public static void requireNon(final boolean condition) {
        ServerFailure.INTERNAL_ERROR.requireNon(condition);
    }

    public static void requireNonEmpty(final Object obj) {
        requireNon(isEmpty(obj));
    }

    //类型的空值
    @SuppressWarnings("unchecked")
    public static <T> T empty(final Class<T> cls) {
        if (cls == null) return null;
        if (cls.isArray()) return (T) Array.newInstance(cls.getComponentType(), 0);
        if (cls == List.class || cls == Collection.class) return (T) Collections.emptyList();
        if (cls == Set.class) return (T) Collections.emptySet();
        if (cls == Map.class) return (T) Collections.emptyMap();
        // Only these exact classes match, so ArrayList.class or int.class gives null; int[].class
        // gives a new int[0], and the collections returned are immutable.
        return cls == String.class ? (T) "" : null;
    }
}
