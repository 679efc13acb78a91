/*
 * Converts loose values, maps and other objects into typed values and bean instances by
 * reflection. The parse method turns a value's string form into an enum, boxed or primitive
 * number, boolean, character, big number or time value. setField applies a value to one field: it
 * assigns the value directly, else a parsed form, else a value supplied by a SetFieldStrategy. The
 * fromMap, fromMaps and copyProperty methods loop over fields and feed each one through setField.
 * Per-class field maps are cached in a shared MapCache. merge folds equal elements of a collection
 * together and then recurses into their collection fields.
 */
package shz;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import shz.cache.MapCache;
import shz.constant.NullConstant;
import shz.enums.IEnum;

/**
 * java object helper.
 *
 * @see Field
 * @see Collection
 * @see Map
 * @see BigInteger
 * @see BigDecimal
 * @see LocalDateTime
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class ToObject {
    // Caches, per class, a map from field name to Field built from AccessibleHelp.fields, created
    // with 128 as its argument; classes without fields are cached as an empty map.
    private static final MapCache<Class<?>, Map<String, Field>> FIELD_MAP_CACHE = new MapCache<>(128);

    // Throws so the utility class cannot be instantiated, even reflectively.
    private ToObject() {
        throw new IllegalStateException();
    }

    public static Map<String, Field> fieldMap(final Class<?> cls) {
        return fieldMap(cls, null);
    }

    // Looks the class up in the cache first, so AccessibleHelp.fields runs only on a cache miss.
    public static Map<String, Field> fieldMap(final Class<?> cls, final Predicate<String> keyPredicate) {
        Objects.requireNonNull(cls);
        Map<String, Field> kfMap = FIELD_MAP_CACHE.get(cls);
        if (kfMap == null) {
            List<Field> fields = AccessibleHelp.fields(cls);
            kfMap = ToMap.explicitCollect(fields.stream(), Field::getName, Function.identity(),
                    fields.size());
            // The empty check comes after collecting, and an empty class is cached as
            // Collections.emptyMap(), so later calls take the early return below.
            if (fields.isEmpty()) {
                FIELD_MAP_CACHE.put(cls, Collections.emptyMap());
                return Collections.emptyMap();
            }
            FIELD_MAP_CACHE.put(cls, kfMap);
        }
        if (kfMap.isEmpty()) {
            return Collections.emptyMap();
        }
        // The result is rebuilt from the cached keys on every call and filtered by keyPredicate
        // when one is given, so a null predicate yields every field.
        Stream<String> stream = kfMap.keySet().stream();
        if (keyPredicate != null)
            stream = stream.filter(keyPredicate);
        return ToMap.explicitCollect(stream, Function.identity(), kfMap::get, kfMap.size());
    }

    /**
     * use this method mostly, see {@link SetFieldStrategy}
     * <ul>
     * <li>step 1: mappedValue = valueTrans.apply(value)</li>
     * <li>step 2 : field.set(t, mappedValue)</li>
     * <li>step 3 : field.set(t, parse(mappedValue)</li>
     * <li>step 4 : return if no strategy</li>
     * <li>step 5 : field.set(t, strategy.supXxx(field, keyTrans, cls) )</li>
     * </ul>
     *
     * @param field      single javabean field
     * @param t          target
     * @param value      single data, result of Map.get(obj) or others
     * @param keyTrans   field to String
     * @param valueTrans value to value
     * @param strategy   see {@link SetFieldStrategy}
     */
    public static <T> void setField(Field field, T t, Object value, Function<Field, String> keyTrans,
                                    Function<Object, Object> valueTrans, SetFieldStrategy strategy) {
        // valueTrans runs before any type check, so it can map a raw value into something
        // assignable or parseable; it must accept null.
        value = valueTrans.apply(value);
        // Primitive fields never pass the assignability test for a boxed value: an int field with
        // value Integer 42 fails it because int.class is not assignable from Integer.class, so the
        // value goes through parse, which returns 42 again.
        if (value == null || !field.getType().isAssignableFrom(value.getClass())) {
            Object target;
            // A null from parse means null input or a failed conversion; with no strategy there is
            // nothing else to try, so the field keeps its current value.
            if ((target = parse(value, field.getType())) == null && strategy == null) {
                return;
            }
            // NullConstant.OBJECT from parse marks a type parse does not handle; both it and null
            // fall through to the strategy, split by Collection, Map or other field type.
            if (target == null || target == NullConstant.OBJECT) {
                // 无法直接解析时, 由 strategy 提供 Collection / Map / 对象的值
                if (strategy == null) {
                    return;
                }
                if (Collection.class.isAssignableFrom(field.getType())) {
                    Type[] types;
                    // Only a collection field with exactly one resolvable type argument, such as
                    // List<String> yielding String.class, is filled; raw types are left untouched.
                    if ((types = AccessibleHelp.getTypes(field)) != null && types.length == 1) {
                        Class<?> cls;
                        if ((cls = AccessibleHelp.typeToClass(types[0])) == null) {
                            return;
                        }
                        Function<Field, BiFunction<Function<Field, String>, Class<?>, Collection<?>>> supCollection;
                        BiFunction<Function<Field, String>, Class<?>, Collection<?>> supApply;
                        if ((supCollection = strategy.supCollection()) != null
                                && (supApply = supCollection.apply(field)) != null) {
                            Collection<?> collection;
                            // An empty or null supplied collection is not assigned, so the field
                            // keeps whatever it already held.
                            if (Validator.nonEmpty(collection = supApply.apply(keyTrans, cls))) {
                                AccessibleHelp.setField(field, t, collection);
                            }
                        }
                    }
                } else if (Map.class.isAssignableFrom(field.getType())) {
                    Type[] types;
                    // Map fields need exactly two type arguments, such as Map<String, Integer>
                    // giving {String.class, Integer.class}, which are passed together to the
                    // supplier.
                    if ((types = AccessibleHelp.getTypes(field)) != null && types.length == 2) {
                        Class<?>[] classes;
                        if ((classes = AccessibleHelp.typeToClass(types, 0, 1))[0] == null || classes[1] == null) {
                            return;
                        }
                        Function<Field, BiFunction<Function<Field, String>, Class<?>[], Map<?, ?>>> supMap;
                        BiFunction<Function<Field, String>, Class<?>[], Map<?, ?>> supApply;
                        if ((supMap = strategy.supMap()) != null && (supApply = supMap.apply(field)) != null) {
                            Map<?, ?> map;
                            if (Validator.nonEmpty(map = supApply.apply(keyTrans, classes))) {
                                AccessibleHelp.setField(field, t, map);
                            }
                        }
                    }
                } else {
                    Function<Field, BiFunction<Function<Field, String>, Class<?>, Object>> supObject;
                    BiFunction<Function<Field, String>, Class<?>, Object> supApply;
                    // Each supplier is optional: a null Function, or a null BiFunction for this
                    // field, skips the field silently.
                    if ((supObject = strategy.supObject()) != null && (supApply = supObject.apply(field)) != null) {
                        if ((target = supApply.apply(keyTrans, field.getType())) != null) {
                            AccessibleHelp.setField(field, t, target);
                        }
                    }
                }
            } else {
                // A successful parse result is assigned even if the strategy is non-null; the
                // strategy is consulted only when parse gives null or NullConstant.OBJECT.
                AccessibleHelp.setField(field, t, target);
            }
        } else {
            AccessibleHelp.setField(field, t, value);
        }
    }

    /**
     * parse the string form of value to an enum, basic, big number or time value,
     * other types give {@link NullConstant#OBJECT}
     */
    public static Object parse(Object value, Class<?> cls) {
        // Both null value and null class yield null, which setField and cast treat as "not
        // convertible".
        if (value == null || cls == null) {
            return null;
        }
        // All conversions below, except the time cases, work on toString(), so a value of any type
        // can be parsed if its string form fits.
        String s = value.toString();
        if (Enum.class.isAssignableFrom(cls)) {
            List<?> enums;
            // An enum class with no constants cannot match anything and yields null.
            if ((enums = AccessibleHelp.enumSet(cls)).isEmpty()) {
                return null;
            } else if (IEnum.class.isAssignableFrom(cls)) {
                IEnum<?, ?> c = null;
                IEnum<?, ?> v = null;
                for (Object obj : enums) {
                    IEnum<?, ?> e = (IEnum) obj;
                    // Name matches are case-insensitive and win at once; code and value matches
                    // must be exact string matches of Objects.toString.
                    if (s.equalsIgnoreCase(e.name())) {
                        return e;
                    }
                    // Only the first constant matching by code and the first matching by value are
                    // kept, and a code match is preferred: for input "2", a constant with code 2
                    // beats an earlier one with value "2".
                    if (c == null && s.equals(Objects.toString(e.getCode(), null))) {
                        c = e;
                    }
                    if (v == null && s.equals(Objects.toString(e.getValue(), null))) {
                        v = e;
                    }
                }
                return c == null ? v : c;
            } else {
                // Plain enums match only by name, ignoring case, so "red" finds RED; no match
                // gives null.
                return enums.stream().map(e -> (Enum) e).filter(e -> e.name().equalsIgnoreCase(s)).findFirst().orElse(null);
            }
        } else {
            try {
                // Matching is on the exact type name, so subclasses, arrays and other types fall
                // to the default branch.
                switch (cls.getTypeName()) {
                    case "java.lang.String":
                        return s;
                    case "java.lang.Boolean":
                        // "0" and "1" are accepted besides "true"/"false"; any other text, even
                        // "yes", becomes false through Boolean.valueOf.
                        if (s.equals("0")) {
                            return Boolean.FALSE;
                        } else if (s.equals("1")) {
                            return Boolean.TRUE;
                        } else {
                            return Boolean.valueOf(s);
                        }
                    case "boolean":
                        if (s.equals("0")) {
                            return false;
                        } else if (s.equals("1")) {
                            return true;
                        } else {
                            return Boolean.parseBoolean(s);
                        }
                    case "java.lang.Byte":
                        return Byte.valueOf(s);
                    case "byte":
                        return Byte.parseByte(s);
                    case "java.lang.Character":
                    case "char":
                        // An empty string gives the NUL character rather than a failure; longer
                        // strings keep only their first character.
                        return s.length() > 0 ? s.charAt(0) : '\0';
                    case "java.lang.Short":
                        return Short.valueOf(s);
                    case "short":
                        return Short.parseShort(s);
                    case "java.lang.Integer":
                        return Integer.valueOf(s);
                    case "int":
                        return Integer.parseInt(s);
                    case "java.lang.Long":
                        return Long.valueOf(s);
                    case "long":
                        return Long.parseLong(s);
                    // The boxed and primitive double and float cases share one branch; the parsed
                    // primitive is boxed on return.
                    case "java.lang.Double":
                    case "double":
                        return Double.parseDouble(s);
                    case "java.lang.Float":
                    case "float":
                        return Float.parseFloat(s);
                    case "java.math.BigInteger":
                        return new BigInteger(s);
                    case "java.math.BigDecimal":
                        return new BigDecimal(s);
                    case "java.time.Instant":
                        // Time types are converted from the original value rather than its string
                        // form, leaving the choice of accepted inputs to TimeHelp.
                        return TimeHelp.toInstant(value);
                    case "java.time.LocalDateTime":
                        return TimeHelp.toLdt(value);
                    case "java.time.ZonedDateTime":
                        return TimeHelp.toZdt(value);
                    case "java.util.Date":
                        return TimeHelp.toDate(value);
                    case "java.time.LocalDate":
                        // LocalDate is derived from the LocalDateTime conversion by dropping the
                        // time part, keeping null when that conversion fails.
                        LocalDateTime ldt = TimeHelp.toLdt(value);
                        return ldt == null ? null : ldt.toLocalDate();
                    case "java.time.LocalTime":
                        return TimeHelp.toLt(value);
                    default:
                        // Returning NullConstant.OBJECT instead of null lets callers tell an
                        // unsupported type apart from a failed conversion.
                        return NullConstant.OBJECT;
                }
            } catch (Throwable ignored) {
                // Any failure, such as NumberFormatException for "abc" as an int or an overflow
                // like "300" as a byte, is swallowed and reported as null.
                return null;
            }
        }
    }

    /**
     * cast other class instance to cls
     *
     * @param value source
     */
    public static <T> T cast(Object value, Class<? extends T> cls) {
        // A null target class yields null without looking at the value.
        if (cls == null) {
            return null;
        }
        // An instance of the target type is returned as is, skipping conversion; a null value is
        // never an instance and goes on to parse, which returns null.
        if (cls.isInstance(value)) {
            return (T) value;
        }

        Object parse = parse(value, cls);
        // Both a failed conversion and an unsupported type become null, so callers cannot tell
        // them apart here.
        if (parse == null || parse == NullConstant.OBJECT) {
            return null;
        }
        return (T) parse;
    }

    // Supplies field values that parse cannot produce; each sup method returns a per-field factory
    // that receives keyTrans plus the element class or classes, and any level may return null to
    // skip a field.
    public static abstract class SetFieldStrategy implements Cloneable {
        public abstract Function<Field, BiFunction<Function<Field, String>, Class<?>, Collection<?>>> supCollection();

        public abstract Function<Field, BiFunction<Function<Field, String>, Class<?>[], Map<?, ?>>> supMap();

        public abstract Function<Field, BiFunction<Function<Field, String>, Class<?>, Object>> supObject();

        /**
         * multiple or single <br>
         * get {@code keys} dependent <code>field</code>
         *
         * @param field single javabean field
         */
        protected abstract Collection<String> keys(Field field);

        /**
         * single executor
         *
         * @param key element of {@code keys(Field)}
         */
        protected abstract Object executor(String key, Class<?> cls);

        @Override
        public Object clone() {
            try {
                // Delegates to Object.clone, giving a shallow copy; null is returned if cloning is
                // refused.
                return super.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }

    /**
     * for single object.
     * target's map.get's keys always {@link Field#getName()}, other use {@code keyTrans}
     *
     * @see ToObject#fromMap(Object, Map, Function, Function, SetFieldStrategy)
     */
    public static <T> T fromMap(final T t, final Map<String, ?> values) {
        // Uses field names as map keys, values unchanged and no strategy, so only directly
        // assignable or parseable values are set.
        return fromMap(t, values, Field::getName, Function.identity(), null);
    }

    /**
     * use this method mostly, see {@link SetFieldStrategy}
     *
     * @param t          target
     * @param values     source values by key
     * @param keyTrans   field to String
     * @param valueTrans value to value
     * @param strategy   see {@link SetFieldStrategy}
     */
    public static <T> T fromMap(final T t, final Map<String, ?> values, final Function<Field, String> keyTrans,
                                final Function<Object, Object> valueTrans, final SetFieldStrategy strategy) {
        // An empty or null source map returns null even when t itself is non-null, so callers must
        // not assume the target comes back.
        if (t == null || Validator.isEmpty(values)) {
            return null;
        }
        // Fields may be set on several threads at once through the parallel stream, so keyTrans,
        // valueTrans and the strategy must tolerate concurrent calls.
        AccessibleHelp.fields(t.getClass()).parallelStream()
                .forEach(f -> setField(f, t, values.get(keyTrans.apply(f)), keyTrans, valueTrans, strategy));
        return t;
    }

    /**
     * for single object.
     * target's map.get's keys always {@link Field#getName()}, other use {@code keyTrans}
     *
     * @see ToObject#fromMap(Class, Map, Function, Function, SetFieldStrategy)
     */
    public static <T> T fromMap(final Class<? extends T> cls, final Map<String, ?> values) {
        return fromMap(cls, values, Field::getName, Function.identity(), null);
    }

    /**
     * use this method mostly, see {@link SetFieldStrategy}
     *
     * @param cls        target type
     * @param values     source values by key
     * @param keyTrans   field to String
     * @param valueTrans value to value
     * @param strategy   see {@link SetFieldStrategy}
     */
    public static <T> T fromMap(final Class<? extends T> cls, final Map<String, ?> values, final Function<Field, String> keyTrans,
                                final Function<Object, Object> valueTrans, final SetFieldStrategy strategy) {
        if (cls == null || Validator.isEmpty(values)) {
            return null;
        }
        // For types AccessibleHelp classifies as common, the first value in the map's iteration
        // order is parsed directly, and the cast does not check for NullConstant.OBJECT.
        if (AccessibleHelp.isCommon(cls)) {
            return (T) parse(values.values().iterator().next(), cls);
        }
        // Checked only after the common-type shortcut, which never uses the two functions.
        if (keyTrans == null || valueTrans == null) {
            return null;
        }
        // If the type cannot be instantiated, null is returned and no fields are read.
        T t = AccessibleHelp.newObject(cls);
        if (t == null) {
            return null;
        }
        AccessibleHelp.fields(cls).parallelStream()
                .forEach(f -> setField(f, t, values.get(keyTrans.apply(f)), keyTrans, valueTrans, strategy));
        return t;
    }

    /**
     * multiple objects.
     * target's map.get's keys always {@link Field#getName()}, other use {@code keyTrans}
     *
     * @see ToObject#fromMaps(Class, List, Function, Function, SetFieldStrategy)
     */
    public static <T> List<T> fromMaps(final Class<? extends T> cls, final List<Map<String, ?>> values) {
        return fromMaps(cls, values, Field::getName, Function.identity(), null);
    }

    /**
     * use this method mostly, see {@link SetFieldStrategy}
     *
     * @param cls        target type
     * @param values     list of source value maps
     * @param keyTrans   field to String
     * @param valueTrans value to value
     * @param strategy   see {@link SetFieldStrategy}
     */
    public static <T> List<T> fromMaps(final Class<? extends T> cls, final List<Map<String, ?>> values,
                                       final Function<Field, String> keyTrans, final Function<Object, Object> valueTrans,
                                       final SetFieldStrategy strategy) {
        // Any missing class, function or source list gives an empty list rather than null.
        if (Validator.isAnyNull(cls, keyTrans, valueTrans) || Validator.isEmpty(values)) {
            return Collections.emptyList();
        }
        // Maps are converted in list order; entries for which fromMap returns null stay as null
        // elements, so the size matches the input.
        return ToList.explicitCollect(values.stream().map(v -> fromMap(cls, v, keyTrans, valueTrans, strategy)), values.size());
    }

    /**
     * copy field to des object.
     */
    public static <T> T copyProperty(final Object src, final T des, final Predicate<String> keyPredicate) {
        // A null destination gives null; a null source returns the destination unchanged.
        if (des == null) {
            return null;
        }
        if (src == null) {
            return des;
        }

        Map<String, ?> srcMap;
        if (src instanceof Map) {
            Map<String, ?> map0 = (Map<String, ?>) src;
            // For a map source, keyPredicate filters the map's keys; without a predicate the map
            // is used as given.
            srcMap = keyPredicate == null ? map0 :
                    ToMap.explicitCollect(map0.keySet().stream().filter(keyPredicate),
                            Function.identity(), map0::get, map0.size());
        } else {
            // For a bean source, the predicate is applied to field names and every kept field's
            // current value is read into a name-to-value map.
            List<Field> fields = AccessibleHelp.fields(src.getClass(), keyPredicate == null
                    ? f -> true : f -> keyPredicate.test(f.getName())
            );
            if (fields.isEmpty()) {
                srcMap = Collections.emptyMap();
            } else {
                srcMap = ToMap.explicitCollect(fields.stream(),
                        Field::getName,
                        f -> AccessibleHelp.getField(f, src), fields.size());
            }
        }
        if (!srcMap.isEmpty()) {
            // Only destination fields whose names occur in the source are visited; with no
            // strategy, null source values and values that are neither assignable nor parseable
            // leave the destination field unchanged.
            fieldMap(des.getClass(), srcMap::containsKey)
                    .forEach((k, v) -> setField(v, des, srcMap.get(k),
                            null, Function.identity(), null)
                    );
        }
        return des;
    }

    /**
     * copy field to des object.
     */
    public static <T> T copyProperty(final Object src, final Class<? extends T> des, final Predicate<String> keyPredicate) {
        // AccessibleHelp.newObject may return null, in which case the overload taking an instance
        // returns null.
        return copyProperty(src, AccessibleHelp.newObject(des), keyPredicate);
    }

    /**
     * copy field to des object.
     */
    public static <T> T copyProperty(final Object src, final T des) {
        return copyProperty(src, des, null);
    }

    /**
     * copy field to new des object.
     */
    public static <T> T copyProperty(final Object src, final Class<? extends T> des) {
        return copyProperty(src, AccessibleHelp.newObject(des), null);
    }

    /**
     * 合并非集合字段都相等的元素, 其集合字段并入先出现的元素 <br>
     * 之后对各元素的非空集合字段递归合并
     */
    public static <T> void merge(final Collection<T> collection) {
        // Works on a copy because elements are removed while scanning; the given collection is
        // cleared and refilled, so it must support both operations.
        List<T> list = new LinkedList<>(collection);
        collection.clear();

        int size = list.size();
        // Each element i is compared with every earlier element, from j = i - 1 down to 0.
        for (int i = 1; i < size; i++) {
            for (int j = i - 1; j > -1; j--) {
                T t1, t2;
                // The i < size guard stops further comparisons once removing the last element has
                // pushed i past the end.
                if (i < size && equals(t1 = list.get(j), t2 = list.get(i))) {
                    if (t1 != null) {
                        // Two nulls count as equal, so duplicate nulls collapse to one without a
                        // merge.
                        merge0(t1, t2);
                    }
                    list.remove(i);
                    size--;
                    // Resetting j to i makes the next decrement restart the backward scan for the
                    // element that has just moved into index i; for [A, B, A'] with A equal to A',
                    // A' is folded into A and the list becomes [A, B].
                    j = i;
                }
            }
        }
        collection.addAll(list);

        // After deduplication, each remaining element's non-empty collection fields are merged the
        // same way, possibly on several threads at once.
        collection.parallelStream().filter(Objects::nonNull).forEach(
                t -> AccessibleHelp.fields(t.getClass()).stream()
                        .filter(f -> Collection.class.isAssignableFrom(f.getType()))
                        .map(f -> (Collection<?>) AccessibleHelp.getField(f, t))
                        .filter(Validator::nonEmpty).forEach(ToObject::merge)
        );
    }

    /**
     * 自定义对象等值比较. <br>
     * 两个都为null则为true, 仅一个为null则为false <br>
     * 仅比较非 集合类型 字段, 按字段值的 hashCode 比较 <br>
     */
    private static <T> boolean equals(final T t1, final T t2) {
        if (t1 == null && t2 == null) {
            return true;
        }
        if (t1 == null || t2 == null) {
            return false;
        }
        // Fields are taken from t1's class only, and collection fields are skipped; they are
        // combined by merge0 instead.
        List<Field> fields = AccessibleHelp.fields(t1.getClass());
        for (Field field : fields) {
            if (Collection.class.isAssignableFrom(field.getType())) {
                continue;
            }
            Object obj1 = AccessibleHelp.getField(field, t1);
            Object obj2 = AccessibleHelp.getField(field, t2);
            // Two field values count as equal when both are null or their hashCode values match;
            // equals is not called.
            if ((obj1 == null && obj2 == null) || (obj1 != null && obj2 != null && obj1.hashCode() == obj2.hashCode())) {
                continue;
            }
            return false;
        }
        return true;
    }


    /**
     * 对于复合类型 若t1添加了A而t2添加了B 则 t1最终会拥有A,B. <br>
     * 仅合并集合类型字段
     */
    private static <T> void merge0(final T t1, final T t2) {
        // Walks t1's fields and handles only collection-typed ones.
        List<Field> fields = AccessibleHelp.fields(t1.getClass());
        for (Field field : fields) {
            if (!Collection.class.isAssignableFrom(field.getType())) {
                continue;
            }
            Collection<Object> c1 = (Collection<Object>) AccessibleHelp.getField(field, t1);
            Collection<Object> c2 = (Collection<Object>) AccessibleHelp.getField(field, t2);
            // A null collection in t2 adds nothing.
            if (c2 == null) {
                continue;
            }
            if (c1 == null) {
                // When t1 has no collection, it takes t2's collection object itself, so both
                // elements then refer to the same instance.
                AccessibleHelp.setField(field, t1, c2);
                continue;
            }
            // addAll keeps duplicates for list-like collections, so equal entries from t1 and t2
            // both remain until the recursive merge in merge combines them.
            c1.addAll(c2);
        }
    }
}
