/*
 * Builds maps two ways: an instance wraps a HashMap that put fills and build exposes read-only,
 * while the static collect methods gather a stream into a HashMap or LinkedHashMap through the
 * private collect.
 */
package shz;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Map构建器与收集
 */
public final class ToMap<K, V> {
    private final Map<K, V> map;

    private ToMap(final int capacity) {
        // Capacity is not an entry count: with the default 0.75 load factor, a capacity of 16
        // resizes after 12 entries.
        map = new HashMap<>(capacity);
    }

    public static <K, V> ToMap<K, V> get(final int capacity) {
        return new ToMap<>(capacity);
    }

    public ToMap<K, V> put(final K key, final V val) {
        map.put(key, val);
        return this;
    }

    public ToMap<K, V> put(final Map<? extends K, ? extends V> m) {
        map.putAll(m);
        return this;
    }

    //不可修改的结果
    public Map<K, V> build() {
        // The result is a view, not a copy, so later put calls on this builder show through it.
        return Collections.unmodifiableMap(map);
    }

    //值可为null, 重复的key后者覆盖前者
    public static <T, K, V> Map<K, V> explicitCollect(final Stream<T> stream, final Function<? super T, ? extends K> keyMapper,
                                                      final Function<? super T, ? extends V> valueMapper, final int initialCapacity) {
        return collect(stream, keyMapper, valueMapper, () -> new HashMap<>(initialCapacity));
    }

    //linked: 是否保持流的顺序
    public static <T, K, V> Map<K, V> collect(final Stream<T> stream, final Function<? super T, ? extends K> keyMapper,
                                              final Function<? super T, ? extends V> valueMapper, final boolean linked) {
        return collect(stream, keyMapper, valueMapper, linked ? LinkedHashMap::new : HashMap::new);
    }

    private static <T, K, V> Map<K, V> collect(final Stream<T> stream, final Function<? super T, ? extends K> keyMapper,
                                               final Function<? super T, ? extends V> valueMapper, final Supplier<Map<K, V>> supplier) {
        // Plain put, unlike Collectors.toMap, accepts null keys and values and lets a repeated key
        // replace the earlier value: keyed by length, "a", "bb", "cc" give {1=a, 2=cc};
        // Map::putAll merges parallel parts so the later part wins.
        return stream.collect(supplier, (m, t) -> m.put(keyMapper.apply(t), valueMapper.apply(t)), Map::putAll);
    }
}
