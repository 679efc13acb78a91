/*
 * Converts between flat dotted-key properties and object graphs. getProp loads a stream and keeps
 * only non-blank values. toObject and toObjects feed a string map to ToObject.fromMap through
 * PropSetFieldStrategy, which resolves nested objects, collections and maps by key prefix such as
 * items.0.name. fieldClassMap lists, per class and cached, each simple-typed field path with the
 * class expanded to reach it. fieldValueMap goes the other way, flattening an instance into
 * path-to-string entries and rendering collections and arrays as sorted bracketed lists.
 */
package shz;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import shz.cache.MapCache;

/**
 * Properties工具类
 */
public final class PropHelp {

    private PropHelp() {
        throw new IllegalStateException();
    }

    /**
     * 获取Properties对象 自动将value为空的键值对清除
     *
     * @param is 输入流
     * @return 对象
     */
    public static Properties getProp(InputStream is) {
        Properties prop = new Properties();
        try {
            prop.load(is);
        } catch (IOException e) {
            throw PRException.of(e);
        } finally {
            IOHelp.close(is);
        }
        Properties result = new Properties();
        Enumeration<?> en = prop.propertyNames();
        String val;
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            if (Validator.nonBlank(val = prop.getProperty(key)))
                result.setProperty(key, val);
        }
        return result;
    }

    /**
     * SetFieldStrategy to Properties by about the field.
     * <p>implement warn: {@link ToObject.SetFieldStrategy}</p>
     */
    static final class PropSetFieldStrategy extends ToObject.SetFieldStrategy {
        /**
         * The flat map of the current conversion: fromMap sets it, and keys and executor read it
         * throughout.
         */
        Map<String, String> map;

        @Override public Function<Field, BiFunction<Function<Field, String>, Class<?>, Collection<?>>> supCollection() {
            return t -> (u, r) -> {
                // Worked example with prefix items and an object element type: in key items.0.name
                // the next dot after the prefix is at index 7, so the key collapses to items.0.
                // Duplicates are removed and each remaining prefix is built into one element by
                // executor.
                String m = u.apply(t);
                if (Validator.isBlank(m)) return Collections.emptySet();
                //简单类型每个key各为一个元素, 对象类型每个前缀(如items.0)各为一个元素, List字段收集为List
                Stream<?> values = keys(t).stream().filter(Objects::nonNull).filter(k -> k.startsWith(m))
                        .map(k -> AccessibleHelp.isCommon(r) ? k : k.indexOf('.', m.length() + 1) < 0 ? m : k.substring(0, k.indexOf('.', m.length() + 1)))
                        .distinct().map(k -> executor(k, r)).filter(Objects::nonNull);
                // List fields keep the order of the keys; other collection fields are collected
                // into a set.
                return List.class.isAssignableFrom(t.getType()) ? ToList.collect(values) : ToSet.collect(values, true);
            };
        }

        @SuppressWarnings("unchecked")
        @Override public Function<Field, BiFunction<Function<Field, String>, Class<?>[], Map<?, ?>>> supMap() {
            return t -> (u, r) -> {
                String m = u.apply(t);
                if (Validator.isBlank(m)) return Collections.emptyMap();
                //简单类型的key为属性名中前缀之后的部分, value为该属性的值
                boolean commonKey = AccessibleHelp.isCommon(r[0]);
                // With a simple key type, only keys under m plus a dot count. For prefix attrs,
                // key attrs.color yields the map key color parsed to r[0], and the value stored
                // under attrs.color parsed to r[1].
                return ToMap.collect(keys(t).stream().filter(Objects::nonNull).filter(k -> k.startsWith(commonKey ? m + "." : m)),
                        k -> commonKey ? ToObject.parse(k.substring(m.length() + 1), r[0]) : executor(m, r[0]),
                        k -> executor(AccessibleHelp.isCommon(r[1]) ? k : m, r[1]), true);
            };
        }

        @Override public Function<Field, BiFunction<Function<Field, String>, Class<?>, Object>> supObject() {
            return t -> (u, r) -> {
                String m = u.apply(t);
                if (Validator.isBlank(m)) return null;
                // Returns null rather than an empty instance when no property starts with the
                // prefix.
                return keys(t).stream().filter(Objects::nonNull).anyMatch(k -> k.startsWith(m)) ? executor(m, r) : null;
            };
        }

        /**
         * The field is ignored; every lookup scans all keys of the current map.
         */
        @Override protected Collection<String> keys(Field field) {
            return map.keySet();
        }

        /**
         * A simple type is parsed from the value stored under key. Any other type is built
         * recursively with field names prefixed by key, so key db and field url read db.url.
         */
        @Override protected Object executor(String key, Class<?> cls) {
            if (AccessibleHelp.isCommon(cls)) return ToObject.parse(map.get(key), cls);
            return ToObject.fromMap(cls, map, f -> key + "." + f.getName(), Function.identity(), this);
        }

        <T> T fromMap(Class<? extends T> cls, Map<String, String> map) {
            this.map = map;
            return ToObject.fromMap(cls, map, Field::getName, Function.identity(), this);
        }

        <T> T fromMap(T t, Map<String, String> map) {
            this.map = map;
            return ToObject.fromMap(t, map, Field::getName, Function.identity(), this);
        }
    }

    /**
     * Template only: fromMap writes the map into the strategy, so the entry points work on the
     * result of clone() instead of this instance.
     */
    private static final PropSetFieldStrategy STRATEGY = new PropSetFieldStrategy();

    public static <T> T toObject(Class<? extends T> cls, Map<String, String> map) {
        return ((PropSetFieldStrategy) STRATEGY.clone()).fromMap(cls, map);
    }

    public static <T> T toObject(T t, Map<String, String> map) {
        return ((PropSetFieldStrategy) STRATEGY.clone()).fromMap(t, map);
    }

    public static <T> T toObject(Class<? extends T> cls, Properties prop) {
        return toObject(cls, propToMap(prop));
    }

    /**
     * Unlike getProp, blank values are kept here; a null prop gives an empty map.
     */
    private static Map<String, String> propToMap(Properties prop) {
        if (prop == null) return Collections.emptyMap();
        Enumeration<?> en = prop.propertyNames();
        Map<String, String> map = new HashMap<>();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            map.put(key, prop.getProperty(key));
        }
        return map;
    }

    public static <T> T toObject(T t, Properties prop) {
        return toObject(t, propToMap(prop));
    }

    /**
     * 批量转换properties为对象
     *
     * @param maps 原Map列表
     * @param cls  目标类型
     * @param <T>  实例泛型
     * @return 实例列表
     */
    public static <T> List<T> toObjects(Class<? extends T> cls, List<Map<String, String>> maps) {
        if (Validator.isEmpty(maps)) return Collections.emptyList();
        PropSetFieldStrategy strategy = (PropSetFieldStrategy) STRATEGY.clone();
        // One clone serves all maps in turn, and each fromMap call resets its map before building
        // the next element.
        return ToList.explicitCollect(maps.stream().map(map -> strategy.fromMap(cls, map)), maps.size());
    }

    private static final MapCache<Class<?>, Map<String, Class<?>>> FIELD_CLASS_MAP_CACHE = new MapCache<>(128);

    /**
     * 获取类字段属性对应Class
     *
     * @param cls 需要解析的Class
     * @return 返回Map key为属性名 value为属性所在的类
     */
    public static Map<String, Class<?>> fieldClassMap(Class<?> cls) {
        Map<String, Class<?>> result = FIELD_CLASS_MAP_CACHE.get(cls);
        if (result == null) {
            result = new HashMap<>();
            fieldClassMap0(result, cls, "", new ArrayList<>());
            // An empty result is cached as well, so a class without simple fields is not scanned
            // again.
            if (result.isEmpty()) {
                FIELD_CLASS_MAP_CACHE.put(cls, Collections.emptyMap());
                return Collections.emptyMap();
            }
            // Worked example: class A with a String name and a field b of class B holding an int
            // age gives name mapped to A and b.age mapped to B.
            result = ToMap.<String, Class<?>>get(result.size()).put(result).build();
            FIELD_CLASS_MAP_CACHE.put(cls, result);
        }
        return result;
    }

    //path为自根类展开到当前类途经的类, 字段类型已在其中(如自引用)时不再展开
    private static void fieldClassMap0(Map<String, Class<?>> map, Class<?> cls, String mapField, List<Class<?>> path) {
        // path is a stack of the classes on the current branch, pushed here and popped at the end.
        // The same class reached through two sibling fields is expanded both times, while a field
        // whose type is already an ancestor on the branch is skipped.
        path.add(cls);
        AccessibleHelp.fields(cls).forEach(f -> {
            if (AccessibleHelp.isCommon(f.getType()))
                map.put(mapField + f.getName(), cls);
            else if (!path.contains(f.getType()))
                fieldClassMap0(map, f.getType(), mapField + f.getName() + ".", path);
        });
        path.remove(path.size() - 1);
    }


    /**
     * 实例属性映射为Properties
     *
     * @param obj       实例
     * @param predicate 过滤器
     * @param mapField  属性映射map（当前类属性映射为属性或子类属性映射的前缀）
     * @return Properties
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Map<String, String> fieldValueMap(Object obj, Predicate<Field> predicate, String mapField) {
        if (obj == null) return Collections.emptyMap();
        Map<String, String> map;
        // Without a prefix only a bean or a Map can be flattened; simple values, collections and
        // arrays yield an empty map.
        if (Validator.isEmpty(mapField)) {
            Class<?> cls = obj.getClass();
            if (AccessibleHelp.isCommon(cls)) return Collections.emptyMap();
            if (obj instanceof Collection || obj instanceof Object[]) return Collections.emptyMap();
            map = new HashMap<>();
            // Map entries start their paths at their own keys and bean fields at their names. The
            // predicate filters fields at every depth but never filters map entries.
            if (obj instanceof Map) {
                ((Map<String, ?>) obj).forEach((k, v) -> fieldValueMap0(map, v, predicate, k));
            } else {
                AccessibleHelp.fields(cls).forEach(f -> {
                    if (predicate != null && !predicate.test(f)) return;
                    fieldValueMap0(map, AccessibleHelp.getField(f, obj), predicate, f.getName());
                });
            }
        } else {
            map = new HashMap<>();
            // With a prefix the whole object goes under it, so prefix user and a String value give
            // the single entry user.
            fieldValueMap0(map, obj, predicate, mapField);
        }
        return map.isEmpty() ? Collections.emptyMap() : ToMap.<String, String>get(map.size()).put(map)
                .build();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void fieldValueMap0(Map<String, String> map, Object obj, Predicate<Field> predicate, String mapField) {
        if (obj == null) return;
        Class<?> cls = obj.getClass();
        // Each simple value ends a path with its toString. Maps and beans extend the path with a
        // dot and the key or field name, as in user.address.city.
        if (AccessibleHelp.isCommon(cls)) {
            map.put(mapField, obj.toString());
        } else if (obj instanceof Map) {
            ((Map<String, ?>) obj).forEach((k, v) -> fieldValueMap0(map, v, predicate, mapField + "." + k));
        } else if (obj instanceof Collection) {
            Collection<?> collection = (Collection<?>) obj;
            // A collection or array becomes one entry rather than indexed paths: each element is
            // rendered by trans and the results are sorted, so a list of b and a is stored as
            // [a,b].
            map.put(mapField, joining(ToList.explicitCollect(collection.stream().map(e -> trans(e, predicate)), collection.size())));
        } else if (obj instanceof Object[]) {
            Object[] array = (Object[]) obj;
            map.put(mapField, joining(ToList.explicitCollect(Arrays.stream(array).map(e -> trans(e, predicate)), array.length)));
        } else {
            AccessibleHelp.fields(cls).forEach(f -> {
                if (predicate != null && !predicate.test(f)) return;
                fieldValueMap0(map, AccessibleHelp.getField(f, obj), predicate, mapField + "." + f.getName());
            });
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String trans(Object val, Predicate<Field> predicate) {
        // A null element renders as an empty string, which still takes a slot in the joined list.
        if (val == null) return "";
        Class<?> cls = val.getClass();
        if (AccessibleHelp.isCommon(cls)) return val.toString();
        if (val instanceof Map) {
            Map<String, String> map = new HashMap<>();
            ((Map<String, ?>) val).forEach((k, v) -> fieldValueMap0(map, v, predicate, k));
            return joining(map);
        }
        if (val instanceof Collection) {
            Collection<?> collection = (Collection<?>) val;
            return joining(ToList.explicitCollect(collection.stream().map(e -> trans(e, predicate)), collection.size()));
        }
        if (val instanceof Object[]) {
            Object[] array = (Object[]) val;
            return joining(ToList.explicitCollect(Arrays.stream(array).map(e -> trans(e, predicate)), array.length));
        }
        // A bean element is flattened with its field names as roots and rendered like a map, as in
        // [age:3,name:x].
        Map<String, String> map = new HashMap<>();
        AccessibleHelp.fields(cls).forEach(f -> {
            if (predicate != null && !predicate.test(f)) return;
            fieldValueMap0(map, AccessibleHelp.getField(f, val), predicate, f.getName());
        });
        return joining(map);
    }

    private static String joining(Map<String, String> map) {
        if (map.isEmpty()) return "";
        List<String> list = new ArrayList<>(map.keySet());
        // Keys are ordered by a Chinese-locale Collator, so the output does not depend on HashMap
        // iteration order.
        list.sort(Collator.getInstance(Locale.CHINA));
        StringBuilder sb = new StringBuilder();
        String key = list.get(0);
        sb.append("[").append(key).append(":").append(map.get(key));
        for (int i = 1; i < list.size(); i++) {
            key = list.get(i);
            sb.append(",").append(key).append(":").append(map.get(key));
        }
        sb.append("]");
        return sb.toString();
    }

    private static String joining(List<String> list) {
        if (list.isEmpty()) return "";
        list.sort(Collator.getInstance(Locale.CHINA));
        return list.stream().collect(Collectors.joining(",", "[", "]"));
    }

    /**
     * 实例属性映射为Properties
     *
     * @param obj       实例
     * @param predicate 过滤器
     * @return Properties
     */
    public static Map<String, String> fieldValueMap(Object obj, Predicate<Field> predicate) {
        // An empty prefix selects the top-level rules, where only beans and Maps produce entries.
        return fieldValueMap(obj, predicate, "");
    }

    /**
     * 实例属性映射为Properties
     *
     * @param obj 实例
     * @return Properties
     */
    public static Map<String, String> fieldValueMap(Object obj) {
        return fieldValueMap(obj, null, "");
    }
}
