/*
 * Collects streams into lists: a growable ArrayList, a fixed-size list backed by an Object array,
 * or an ArrayList with a chosen initial capacity.
 */
package shz;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ToList {

    private ToList() {
        throw new IllegalStateException();
    }

    public static <T> List<T> collect(final Stream<? extends T> stream) {
        return stream.collect(Collectors.toCollection(ArrayList::new));
    }

    //经数组收集, 元素类型由调用方指定
    @SuppressWarnings("unchecked")
    public static <T> List<T> collectArray(final Stream<?> stream) {
        // The list allows set but throws UnsupportedOperationException on add or remove; the cast
        // is unchecked, so a wrong T appears as ClassCastException where elements are used.
        return (List<T>) Arrays.asList(stream.toArray());
    }

    //指定初始容量收集, 元素类型由调用方指定
    @SuppressWarnings("unchecked")
    public static <T> List<T> explicitCollect(final Stream<?> stream, final int initialCapacity) {
        // A negative initialCapacity makes the ArrayList constructor throw
        // IllegalArgumentException when the stream is collected.
        return (List<T>) stream.collect(Collectors.toCollection(() -> new ArrayList<>(initialCapacity)));
    }
}
