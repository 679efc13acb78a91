/*
 * Static reflection toolkit that turns class names into `Class` objects, tests primitive and
 * wrapper compatibility, resolves generic type arguments up a class hierarchy, and lists fields,
 * constructors and methods across the superclass chain. It also picks the most specific overload,
 * builds class loaders over byte sources, scans classpath directories and jars for classes,
 * creates instances, lists enum constants and invokes methods by reflection or method handles.
 * Member lists, generic resolutions and enum lists are kept in static `MapCache` tables keyed by
 * class, and enum type names in an `LTST` table, each filled on first request. `getMethod` builds
 * on `methods`, and `newObject` builds on `constructors`, then on `getChildClasses`, which scans
 * through `getClasses`.
 */
package shz;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalAdjuster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import shz.cache.MapCache;
import shz.constant.ArrayConstant;
import shz.constant.NullConstant;
import shz.enums.IEnum;
import shz.msg.ServerFailure;
import shz.queue.IArrayQueue;
import shz.st.tst.LTST;

/**
 * Holds only static members, so every helper is called on the class itself.
 */
public final class AccessibleHelp {

    /**
     * Throwing here blocks instantiation even through reflection, since the private modifier alone
     * would not stop `setAccessible`.
     */
    private AccessibleHelp() {
        throw new IllegalStateException();
    }

    /**
     * `Class.forName` cannot resolve primitive keywords, so the nine names such as `int` and
     * `void` map straight to their class objects. A blank name gives null, and so does a class
     * that cannot be found, so callers test for null rather than catch. With `initialize` true and
     * no loader, the one-argument `Class.forName` is used, which loads through this class's own
     * loader. Every other null-loader call goes through the current thread's context class loader.
     * Example: `forName("int")` returns `int.class`, and `forName("no.Such")` returns null.
     */
    public static Class<?> forName(final String className, final boolean initialize, final ClassLoader loader) {
        if (Validator.isBlank(className)) return null;
        switch (className) {
            case "boolean":
                return boolean.class;
            case "short":
                return short.class;
            case "char":
                return char.class;
            case "int":
                return int.class;
            case "long":
                return long.class;
            case "double":
                return double.class;
            case "byte":
                return byte.class;
            case "float":
                return float.class;
            case "void":
                return void.class;
            default:
                try {
                    if (initialize && loader == null) return Class.forName(className);
                    return Class.forName(
                            className,
                            initialize,
                            loader == null ? Thread.currentThread().getContextClassLoader() : loader
                    );
                } catch (ClassNotFoundException e) {
                    return null;
                }
        }
    }

    /**
     * Picks the loader through the three-argument overload with a null loader.
     */
    public static Class<?> forName(final String className, final boolean initialize) {
        return forName(className, initialize, null);
    }

    /**
     * Loads without running static initializers, which is what the classpath scanners rely on.
     */
    public static Class<?> forName(final String className) {
        return forName(className, false, null);
    }

    /**
     * `void.class.isPrimitive()` is true in Java, so `void` is excluded explicitly; only the eight
     * value primitives count.
     */
    public static boolean isPrimitive(final Class<?> cls) {
        if (cls == null || cls == void.class) return false;
        return cls.isPrimitive();
    }

    /**
     * Matches exactly the eight wrapper classes by identity; `Void` is not counted.
     */
    public static boolean isPrimitiveWrap(final Class<?> cls) {
        if (cls == null) return false;
        return cls == Boolean.class ||
                cls == Byte.class ||
                cls == Character.class ||
                cls == Short.class ||
                cls == Integer.class ||
                cls == Long.class ||
                cls == Double.class ||
                cls == Float.class;
    }

    /**
     * True for value-like types: primitives other than `void`, `Boolean`, `Character`, and any
     * subtype of `CharSequence`, `Number`, the temporal interfaces, `Date` or `Enum`. Both `void`
     * and `Void` are rejected.
     */
    public static boolean isCommon(final Class<?> cls) {
        if (cls == null || cls == Void.class || cls == void.class) return false;
        return cls.isPrimitive()
                || cls == Boolean.class
                || cls == Character.class
                || CharSequence.class.isAssignableFrom(cls)
                || Number.class.isAssignableFrom(cls)
                || TemporalAccessor.class.isAssignableFrom(cls)
                || TemporalAdjuster.class.isAssignableFrom(cls)
                || Date.class.isAssignableFrom(cls)
                || Enum.class.isAssignableFrom(cls);
    }

    /**
     * Primitives and wrappers form one group and all other classes another; a mixed pair never
     * casts. Outside the group this is plain assignability. Inside it, a type casts only to itself
     * or its box or unbox, decided by a name suffix. Each suffix matches exactly one primitive
     * name and its wrapper name among the sixteen. Example: `int` to `java.lang.Integer` passes on
     * "ger", and `Integer` to `int` passes on "nt". `int` to `long` fails, because "long" ends
     * with neither suffix, so no widening is allowed.
     */
    public static boolean canCast(final Class<?> src, final Class<?> des) {
        if (src == null || des == null) return false;
        final boolean srcIsP = src.isPrimitive();
        final boolean srcIsPw = !srcIsP && isPrimitiveWrap(src);
        final boolean desIsP = des.isPrimitive();
        final boolean desIsPw = !desIsP && isPrimitiveWrap(des);
        // The XOR is true when exactly one side is in the primitive or wrapper group, for example
        // `int` and `String`.
        if ((srcIsP | srcIsPw) ^ (desIsP | desIsPw)) return false;
        // Neither side is primitive or wrapper, so ordinary subtype rules decide.
        if (!(srcIsP | srcIsPw | desIsP | desIsPw)) return des.isAssignableFrom(src);
        final String desName = des.getTypeName();
        switch (src.getTypeName()) {
            case "java.lang.Boolean":
            case "boolean":
                return desName.endsWith("n");
            case "java.lang.Byte":
            case "byte":
                return desName.endsWith("te");
            case "java.lang.Character":
            case "char":
                return desName.endsWith("ter")
                        || desName.endsWith("ar");
            case "java.lang.Short":
            case "short":
                return desName.endsWith("rt");
            case "java.lang.Integer":
            case "int":
                return desName.endsWith("ger")
                        || desName.endsWith("nt");
            case "java.lang.Long":
            case "long":
                return desName.endsWith("g");
            case "java.lang.Double":
            case "double":
                return desName.endsWith("le");
            case "java.lang.Float":
            case "float":
                return desName.endsWith("at");
            case "java.lang.Void":
            case "void":
                return desName.endsWith("d");
            default:
                return false;
        }
    }

    /**
     * Three levels: the concrete class, then the generic supertype asked about, then the
     * type-parameter name, mapped to the resolved argument class.
     */
    private static final MapCache<Class<?>, MapCache<Class<?>, MapCache<String, Class<?>>>> PARAMETERIZED_TYPE_CACHE =
            new MapCache<>(128);

    /**
     * Looks up the resolved argument for `typeParamName` of `superOrInterface` as seen from `cls`,
     * creating the missing inner maps on the way. Resolution always yields a non-null class
     * (`Object` when unresolved), so each triple is computed once and then served from the cache.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> getParameterizedType(final Class<?> cls, final Class<?> superOrInterface, final String typeParamName) {
        MapCache<Class<?>, MapCache<String, Class<?>>> typeParamNameMap = PARAMETERIZED_TYPE_CACHE.get(cls);
        if (typeParamNameMap == null) PARAMETERIZED_TYPE_CACHE.put(cls, typeParamNameMap = new MapCache<>(128));
        MapCache<String, Class<?>> clsMap = typeParamNameMap.get(superOrInterface);
        if (clsMap == null) typeParamNameMap.put(superOrInterface, clsMap = new MapCache<>(128));
        Class<T> result = (Class<T>) clsMap.get(typeParamName);
        if (result == null) clsMap.put(typeParamName, result = (Class<T>) getParameterizedType0(cls, superOrInterface, typeParamName));
        return result;
    }

    /**
     * Finds the class directly below `superOrInterface` on the path from `cls`, locates the
     * parameter's index in the generic declaration, and reads the actual argument from that
     * class's `extends` or `implements` clause. A concrete argument is returned. A type variable
     * of an intermediate class restarts the search for that class and variable name. Example: `A
     * extends B<String>`, `B<T> extends C<T>`, query `(A, C, "T")`. The child is `B` and `C<T>`
     * gives `B`'s `T`, so the query becomes `(A, B, "T")`. Its child is `A`, whose `B<String>`
     * gives `String`.
     */
    private static Class<?> getParameterizedType0(final Class<?> cls, Class<?> superOrInterface, String typeParamName) {
        int idx;
        Class<?> result, cur = cls;
        Type genericSuperType, actualTypeParam;
        GenericDeclaration d;
        Type[] actualTypeParams;
        TypeVariable<?>[] typeParams;
        TypeVariable<?> v;
        // Each pass moves the target one generic declaration lower toward `cls`, until a concrete
        // class is found or nothing links `cls` to the target.
        while ((cur = oneTopChild(cur, superOrInterface)) != null) {
            idx = -1;
            typeParams = superOrInterface.getTypeParameters();
            for (int i = 0; i < typeParams.length; i++) {
                if (typeParamName.equals(typeParams[i].getName())) {
                    idx = i;
                    break;
                }
            }
            // The name is not declared on the target type, so there is nothing to resolve.
            if (idx < 0) return Object.class;
            genericSuperType = null;
            // An interface's arguments sit in the child's `implements` list, so the one whose raw
            // type is the target is picked; a class's arguments sit in its generic superclass.
            if (superOrInterface.isInterface()) {
                for (Type type : cur.getGenericInterfaces()) {
                    if (tryToClass(type) == superOrInterface) {
                        genericSuperType = type;
                        break;
                    }
                }
            } else genericSuperType = cur.getGenericSuperclass();
            // Raw inheritance, such as `extends ArrayList` without arguments, gives no type
            // arguments to read.
            if (!(genericSuperType instanceof ParameterizedType)) return Object.class;
            actualTypeParams = ((ParameterizedType) genericSuperType).getActualTypeArguments();
            actualTypeParam = actualTypeParams[idx];
            if ((result = tryToClass(actualTypeParam)) != null) return result;
            // Wildcards and arrays of type variables cannot be followed any further.
            if (!(actualTypeParam instanceof TypeVariable)) return Object.class;
            // The search restarts from the original class because the variable's declaring class
            // may sit anywhere between `cls` and the current target.
            cur = cls;
            v = (TypeVariable<?>) actualTypeParam;
            // A variable declared by a method or constructor cannot be resolved from the class
            // hierarchy.
            if (!((d = v.getGenericDeclaration()) instanceof Class)) return Object.class;
            typeParamName = v.getName();
            // Continues only if the variable's declaring class is an ancestor of `cls`; otherwise
            // the chain is broken.
            if (!(superOrInterface = (Class<?>) d).isAssignableFrom(cls)) return Object.class;
        }
        return Object.class;
    }

    /**
     * Returns the class or interface in `c`'s hierarchy whose direct superclass or direct
     * interface is `p`, preferring the topmost. It climbs superclasses while they are still
     * subtypes of `p`, then checks the interfaces of the class reached. If none of them is `p`, it
     * recurses into the first interface that extends `p`. It returns null for null, for `Object`,
     * or when no path to `p` exists. Example: `A extends B`, `B implements I`: the climb moves to
     * `B`, stops at `Object`, and `B`'s interfaces contain `I`, so `B` is returned.
     */
    private static Class<?> oneTopChild(final Class<?> c, final Class<?> p) {
        if (c == null || c == Object.class) return null;
        Class<?> sup, cur = c;
        Class<?>[] arr;
        while (true) {
            if ((sup = cur.getSuperclass()) == p) return cur;
            if (sup != null && p.isAssignableFrom(sup)) cur = sup;
            else break;
        }
        // `sup` is reused here to hold the first interface that leads toward `p`; null means the
        // search ends.
        sup = null;
        arr = cur.getInterfaces();
        for (Class<?> cls : arr) {
            if (cls == p) return cur;
            if (sup == null && p.isAssignableFrom(cls)) sup = cls;
        }
        return oneTopChild(sup, p);
    }

    /**
     * Reduces a reflective type to a `Class` where one exists. `List<String>` gives `List`, and
     * `List<String>[]` gives the `List[]` array class, built through a zero-length array instance.
     * Type variables and wildcards give null.
     */
    private static Class<?> tryToClass(Type type) {
        if (type instanceof ParameterizedType) type = ((ParameterizedType) type).getRawType();
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof GenericArrayType) {
            Type componentType = ((GenericArrayType) type).getGenericComponentType();
            if (componentType instanceof ParameterizedType) componentType = ((ParameterizedType) componentType).getRawType();
            if (componentType instanceof Class) return Array.newInstance((Class<?>) componentType, 0).getClass();
        }
        return null;
    }

    /**
     * Returns the type arguments of a field's declared type; for example, a `Map<String, Integer>`
     * field gives `[String, Integer]`. A non-generic field gives an empty array.
     */
    public static Type[] getTypes(final Field field) {
        Type genericType;
        if ((genericType = field.getGenericType()) instanceof ParameterizedType)
            return ((ParameterizedType) genericType).getActualTypeArguments();
        return Validator.empty(Type[].class);
    }

    /**
     * Reads the type arguments a class passes to its direct superclass, not its own type
     * parameters. For an interface it uses the first parameterized super-interface, and the loop
     * leaves a non-parameterized one in place when none qualifies, which then yields the empty
     * array.
     */
    public static Type[] getTypes(final Class<?> cls) {
        if (cls == null) return Validator.empty(Type[].class);
        Type genericSuperType = null;
        if (cls.isInterface()) {
            Type[] interfaces = cls.getGenericInterfaces();
            for (Type type : interfaces) {
                genericSuperType = type;
                if (type instanceof ParameterizedType) break;
            }
        } else genericSuperType = cls.getGenericSuperclass();
        if (genericSuperType instanceof ParameterizedType)
            return ((ParameterizedType) genericSuperType).getActualTypeArguments();
        return Validator.empty(Type[].class);
    }

    /**
     * Converts through `tryToClass` first. A type variable declared by a method or constructor
     * becomes `Object`. Anything else falls back to loading by type name, which gives null unless
     * a class with that exact name can be loaded, as with a class-level `T` or a wildcard such as
     * `? extends X`.
     */
    public static Class<?> typeToClass(final Type type) {
        if (type == null) return null;
        Class<?> cls;
        if ((cls = tryToClass(type)) != null) return cls;
        if (type instanceof TypeVariable) {
            TypeVariable<?> v = (TypeVariable<?>) type;
            if (!(v.getGenericDeclaration() instanceof Class))
                return Object.class;
        }
        return forName(type.getTypeName());
    }

    /**
     * Picks the types at the given indexes, in index order, and converts each to a class; elements
     * may be null where conversion fails. An empty or null `types` returns the shared empty array
     * without checking `indexes`. Otherwise the count of indexes and each index range are passed
     * to `Validator.requireNon`.
     */
    public static Class<?>[] typeToClass(Type[] types, int... indexes) {
        if (Validator.isEmpty(types)) return ArrayConstant.EMPTY_CLASS_ARRAY;
        Validator.requireNon(types.length < indexes.length);
        Type[] result = new Type[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            Validator.requireNon(indexes[i] < 0 || indexes[i] >= types.length);
            result[i] = types[indexes[i]];
        }
        // Each selected type is converted through the single-type overload, so unresolvable
        // entries stay null in the result array.
        return Arrays.stream(result).map(AccessibleHelp::typeToClass).toArray(Class[]::new);
    }

    /**
     * Builds a string key from the class name followed by each leaf class reached through
     * superclass type arguments, each tagged with its nesting depth. Example: `class A extends
     * ArrayList<String>` yields "A-java.lang.String1", because `String` has no parameterized
     * superclass. A class without type arguments yields just its name, and null yields
     * `NullConstant.STRING`.
     */
    public static String identify(final Class<?> cls) {
        if (cls == null) return NullConstant.STRING;
        Type[] types = getTypes(cls);
        if (types.length == 0) return cls.getName();
        StringBuilder sb = new StringBuilder(cls.getName());
        // Shared across the whole recursion so that a class seen again is written once more but
        // not descended into, which stops cycles.
        Set<Class<?>> exists = new HashSet<>();
        Arrays.stream(types).map(AccessibleHelp::typeToClass).filter(Objects::nonNull)
                .forEach(c -> identify0(c, sb, exists, 1));
        return sb.toString();
    }

    /**
     * A class with no type arguments is written as a leaf with the current depth. Otherwise each
     * argument class is either written at depth plus one, if already seen, or expanded one level
     * deeper.
     */
    private static void identify0(final Class<?> cls, final StringBuilder sb, final Set<Class<?>> exists, final int nest) {
        Type[] types = getTypes(cls);
        if (types.length == 0) {
            sb.append("-").append(cls.getName()).append(nest);
            return;
        }
        Arrays.stream(types).map(AccessibleHelp::typeToClass).filter(Objects::nonNull)
                .forEach(c -> {
                    if (exists.contains(c)) sb.append("-").append(c.getName()).append(nest + 1);
                    else {
                        exists.add(c);
                        identify0(c, sb, exists, nest + 1);
                    }
                });
    }

    /**
     * Opens a field only when plain reflection would be refused: a non-public field, a field in a
     * non-public class, or a final field. Opening a final instance field lets `Field.set` write
     * it, which `setField` and `cloneObject` rely on. Returns the same object so it can be used
     * inside `map`.
     */
    public static Field accessible(final Field field) {
        if (field.isAccessible()) return field;
        if ((field.getModifiers() & Modifier.PUBLIC) == 0
                || (field.getDeclaringClass().getModifiers() & Modifier.PUBLIC) == 0
                || (field.getModifiers() & Modifier.FINAL) != 0)
            field.setAccessible(true);
        return field;
    }

    /**
     * Same rule as for fields, minus the final check, since finality does not block invoking a
     * constructor.
     */
    public static <T> Constructor<T> accessible(final Constructor<T> constructor) {
        if (constructor.isAccessible()) return constructor;
        if ((constructor.getModifiers() & Modifier.PUBLIC) == 0
                || (constructor.getDeclaringClass().getModifiers() & Modifier.PUBLIC) == 0)
            constructor.setAccessible(true);
        return constructor;
    }

    /**
     * Same rule as for constructors, applied to methods.
     */
    public static Method accessible(final Method method) {
        if (method.isAccessible()) return method;
        if ((method.getModifiers() & Modifier.PUBLIC) == 0
                || (method.getDeclaringClass().getModifiers() & Modifier.PUBLIC) == 0)
            method.setAccessible(true);
        return method;
    }

    /**
     * Per-class list of every declared field, static or not and of any visibility, of the class
     * and its superclasses below `Object`. The class's own fields come first, and all are already
     * opened through `accessible`.
     */
    private static final MapCache<Class<?>, List<Field>> FIELD_CACHE = new MapCache<>(128);

    /**
     * Fills the cache on first use, then applies the predicate, and the limit when it is positive,
     * on each call; a zero or negative limit means no limit. A null class or predicate gives an
     * empty list. The walk uses a `LinkedList` for appends, and the cached copy is an `ArrayList`.
     */
    @SuppressWarnings("unchecked")
    public static List<Field> fields(final Class<?> cls, final Predicate<Field> predicate, final int limit) {
        if (cls == null || predicate == null) return Collections.emptyList();
        List<Field> fields = FIELD_CACHE.get(cls);
        if (fields == null) {
            fields = new LinkedList<>();
            Class<?> cur = cls;
            do {
                Arrays.stream(cur.getDeclaredFields()).map(AccessibleHelp::accessible).forEach(fields::add);
                cur = cur.getSuperclass();
            } while (cur != null && cur != Object.class);
            // Classes without fields are cached as an empty list so the hierarchy walk is not
            // repeated on the next call.
            if (fields.isEmpty()) {
                FIELD_CACHE.put(cls, Collections.emptyList());
                return Collections.emptyList();
            }
            FIELD_CACHE.put(cls, new ArrayList<>(fields));
        }
        if (fields.isEmpty()) return Collections.emptyList();
        final Stream<Field> stream = fields.stream().filter(predicate);
        return ToList.collect(limit > 0 ? stream.limit(limit) : stream);
    }

    public static List<Field> fields(final Class<?> cls, final Predicate<Field> predicate) {
        return fields(cls, predicate, 0);
    }

    /**
     * The default keeps instance fields only; the other overloads see static fields too unless
     * their predicate drops them.
     */
    public static List<Field> fields(final Class<?> cls) {
        return fields(cls, f -> (f.getModifiers() & Modifier.STATIC) == 0, 0);
    }

    /**
     * Names of instance fields only, since it is filled from the one-argument `fields` overload,
     * in that list's order.
     */
    private static final MapCache<Class<?>, List<String>> FIELD_NAME_CACHE = new MapCache<>(128);

    /**
     * Caches the names once per class, then filters them per call with the same limit rule as
     * `fields`. A subclass field that shadows a superclass field produces the same name twice.
     */
    public static List<String> fieldNames(final Class<?> cls, final Predicate<String> predicate, final int limit) {
        if (cls == null || predicate == null) return Collections.emptyList();
        List<String> fieldNames = FIELD_NAME_CACHE.get(cls);
        if (fieldNames == null) {
            final List<Field> fields = fields(cls);
            if (fields.isEmpty()) {
                FIELD_NAME_CACHE.put(cls, Collections.emptyList());
                return Collections.emptyList();
            }
            fieldNames = ToList.explicitCollect(
                    fields.stream().map(Field::getName), fields.size()
            );
            FIELD_NAME_CACHE.put(cls, fieldNames);
        }
        if (fieldNames.isEmpty()) return Collections.emptyList();
        final Stream<String> stream = fieldNames.stream().filter(predicate);
        return ToList.collect(limit > 0 ? stream.limit(limit) : stream);
    }

    public static List<String> fieldNames(final Class<?> cls, final Predicate<String> predicate) {
        return fieldNames(cls, predicate, 0);
    }

    public static List<String> fieldNames(final Class<?> cls) {
        // Passes a predicate that accepts every name, so the full cached list is returned.
        return fieldNames(cls, f -> true, 0);
    }

    /**
     * Constructors declared by the class and by each superclass below `Object`, own ones first.
     * Superclass constructors are included, so callers that want to build the class itself must
     * filter by declaring class, as `newObject` does.
     */
    private static final MapCache<Class<?>, List<Constructor<?>>> CONSTRUCTOR_CACHE = new MapCache<>(128);

    /**
     * Same caching, predicate and limit rules as `fields`, over declared constructors opened
     * through `accessible`.
     */
    @SuppressWarnings("unchecked")
    public static List<Constructor<?>> constructors(final Class<?> cls, final Predicate<Constructor<?>> predicate, final int limit) {
        if (cls == null || predicate == null) return Collections.emptyList();
        List<Constructor<?>> constructors = CONSTRUCTOR_CACHE.get(cls);
        if (constructors == null) {
            constructors = new LinkedList<>();
            Class<?> cur = cls;
            do {
                Arrays.stream(cur.getDeclaredConstructors()).map(AccessibleHelp::accessible)
                        .forEach(constructors::add);
                cur = cur.getSuperclass();
            } while (cur != null && cur != Object.class);
            if (constructors.isEmpty()) {
                CONSTRUCTOR_CACHE.put(cls, Collections.emptyList());
                return Collections.emptyList();
            }
            CONSTRUCTOR_CACHE.put(cls, new ArrayList<>(constructors));
        }
        if (constructors.isEmpty()) return Collections.emptyList();
        final Stream<Constructor<?>> stream = constructors.stream().filter(predicate);
        return ToList.collect(limit > 0 ? stream.limit(limit) : stream);
    }

    public static List<Constructor<?>> constructors(final Class<?> cls, final Predicate<Constructor<?>> predicate) {
        return constructors(cls, predicate, 0);
    }

    public static List<Constructor<?>> constructors(final Class<?> cls) {
        return constructors(cls, f -> true, 0);
    }

    /**
     * Declared methods of the class and its superclasses below `Object`, own ones first, so an
     * override appears before the method it overrides. Implemented interfaces are not walked.
     */
    private static final MapCache<Class<?>, List<Method>> METHOD_CACHE = new MapCache<>(128);

    /**
     * Same caching, predicate and limit rules as `fields`, over declared methods opened through
     * `accessible`.
     */
    @SuppressWarnings("unchecked")
    public static List<Method> methods(final Class<?> cls, final Predicate<Method> predicate, final int limit) {
        if (cls == null || predicate == null) return Collections.emptyList();
        List<Method> methods = METHOD_CACHE.get(cls);
        if (methods == null) {
            methods = new LinkedList<>();
            Class<?> cur = cls;
            do {
                Arrays.stream(cur.getDeclaredMethods()).map(AccessibleHelp::accessible).forEach(methods::add);
                cur = cur.getSuperclass();
            } while (cur != null && cur != Object.class);
            if (methods.isEmpty()) {
                METHOD_CACHE.put(cls, Collections.emptyList());
                return Collections.emptyList();
            }
            METHOD_CACHE.put(cls, new ArrayList<>(methods));
        }
        if (methods.isEmpty()) return Collections.emptyList();
        final Stream<Method> stream = methods.stream().filter(predicate);
        return ToList.collect(limit > 0 ? stream.limit(limit) : stream);
    }

    public static List<Method> methods(final Class<?> cls, final Predicate<Method> predicate) {
        return methods(cls, predicate, 0);
    }

    /**
     * The default keeps instance methods only.
     */
    public static List<Method> methods(final Class<?> cls) {
        return methods(cls, f -> !Modifier.isStatic(f.getModifiers()), 0);
    }

    /**
     * The limit of 1 returns the first matching no-argument method in subclass-first order, so an
     * override wins over its superclass version. `requireNonEmpty` guards the case of no match.
     */
    public static Method getMethod(final Class<?> cls, final String methodName) {
        final List<Method> methods = methods(cls, m -> m.getName().equals(methodName) && m.getParameterCount() == 0, 1);
        Validator.requireNonEmpty(methods);
        return methods.get(0);
    }

    /**
     * Candidates are one-parameter methods whose parameter accepts `ptype`. From several, the loop
     * moves to each later parameter type that is a subtype of the current one, and stops once it
     * reaches an exact match. Example: `ptype` `Integer` and candidates taking `Object`, `Number`,
     * `Integer`: it moves from `Object` to `Number` to `Integer`. Unrelated candidates, such as
     * two different interfaces, leave the earlier one in place.
     */
    public static Method getMethod(final Class<?> cls, final String methodName, final Class<?> ptype) {
        final List<Method> methods = methods(cls, m -> {
            if (!m.getName().equals(methodName)) return false;
            final Class<?>[] ptypes = m.getParameterTypes();
            return ptypes.length == 1 && ptypes[0].isAssignableFrom(ptype);
        });
        Validator.requireNonEmpty(methods);
        if (methods.size() == 1) return methods.get(0);
        final Class<?>[] pa = methods.stream().map(m -> m.getParameterTypes()[0]).toArray(Class[]::new);
        int idx = 0;
        for (int i = 1; i < pa.length && pa[idx] != ptype; i++)
            if (pa[idx].isAssignableFrom(pa[i])) idx = i;
        return methods.get(idx);
    }

    /**
     * Filters two-parameter methods whose parameters accept both argument types, then lets `match`
     * choose among several.
     */
    public static Method getMethod(final Class<?> cls, final String methodName, final Class<?> ptype1, final Class<?> ptype2) {
        final List<Method> methods = methods(cls, m -> {
            if (!m.getName().equals(methodName)) return false;
            final Class<?>[] ptypes = m.getParameterTypes();
            return ptypes.length == 2 && ptypes[0].isAssignableFrom(ptype1) && ptypes[1].isAssignableFrom(ptype2);
        });
        Validator.requireNonEmpty(methods);
        if (methods.size() == 1) return methods.get(0);
        final Class<?>[][] psa = methods.stream().map(Method::getParameterTypes).toArray(Class[][]::new);
        return methods.get(match(psa, ptype1, ptype2));
    }

    /**
     * Narrows candidate indexes position by position. At each position but the last, the
     * candidates whose parameter equals the requested type exactly are kept; a single survivor is
     * returned at once. If none matches exactly, the most specific parameter type among them is
     * found and only the candidates with that type are kept. At the last position, an exact match
     * wins, otherwise the most specific. Example: candidates `(Object, String)` and `(Number,
     * String)` with `(Integer, String)`: neither is exact at position 0, `Number` is the most
     * specific, so index 1 is returned.
     */
    private static int match(final Class<?>[][] psa,
                             final Class<?>... ptypes) {
        int i, j = 0, k, idx, mlen = psa.length, nmlen;
        IArrayQueue ia = IArrayQueue.of(mlen);
        // `mlen` always holds the number of indexes queued in `ia`, so each pass polls exactly
        // that many and re-offers the survivors.
        for (i = 0; i < mlen; i++) ia.offer(i);
        for (; j < ptypes.length - 1; j++) {
            IArrayQueue nia = IArrayQueue.of(mlen);
            for (k = 0; k < mlen; k++) {
                i = ia.poll();
                if (psa[i][j] == ptypes[j]) ia.offer(i);
                else nia.offer(i);
            }
            // A single exact survivor at this position decides the overload without looking
            // further.
            if ((mlen = ia.size()) == 1) return ia.poll();
            if (mlen == 0) {
                Class<?> cls;
                nmlen = nia.size();
                // The first rejected candidate becomes the starting point of the most-specific
                // chain and is re-queued so it still takes part in the final filter.
                cls = psa[nia.head()][j];
                nia.offer(nia.poll());
                for (k = 1; k < nmlen; k++) {
                    i = nia.poll();
                    // A candidate joins only if its type is a subtype of the current best, which
                    // then becomes that type, so `cls` ends as the narrowest type on this chain.
                    if (cls.isAssignableFrom(psa[i][j])) {
                        nia.offer(i);
                        cls = psa[i][j];
                    }
                }
                if (nia.size() == 1) return nia.poll();
                // Keeps only candidates whose type equals the narrowest found, dropping the
                // starting candidate if something narrower replaced it.
                while (!nia.isEmpty()) {
                    i = nia.poll();
                    if (psa[i][j] == cls) ia.offer(i);
                }
                if ((mlen = ia.size()) == 1) return ia.poll();
            }
        }
        // Last position: the first exact match returns at once; otherwise `idx` follows the chain
        // of more specific parameter types.
        idx = ia.poll();
        if (psa[idx][j] == ptypes[j]) return idx;
        while (!ia.isEmpty()) {
            i = ia.poll();
            if (psa[i][j] == ptypes[j]) return i;
            if (psa[idx][j].isAssignableFrom(psa[i][j])) idx = i;
        }
        return idx;
    }

    /**
     * Arity must equal the number of given types, and each declared parameter must accept the
     * given type. Primitives are not boxed here: `int.class.isAssignableFrom(Integer.class)` is
     * false, so callers must pass `int.class` for an `int` parameter. Several survivors go to
     * `match`.
     */
    public static Method getMethod(final Class<?> cls, final String methodName, final Class<?>... ptypes) {
        final List<Method> methods = methods(cls, m -> {
            if (!m.getName().equals(methodName)) return false;
            final Class<?>[] pTypes = m.getParameterTypes();
            if (pTypes.length != ptypes.length) return false;
            for (int i = 0; i < pTypes.length; i++)
                if (!pTypes[i].isAssignableFrom(ptypes[i])) return false;
            return true;
        });
        Validator.requireNonEmpty(methods);
        if (methods.size() == 1) return methods.get(0);
        final Class<?>[][] psa = methods.stream().map(Method::getParameterTypes).toArray(Class[][]::new);
        return methods.get(match(psa, ptypes));
    }

    /**
     * Class loader whose parent is the loader of this class. Through the standard delegation, a
     * name is first offered to the parent, and only when the parent fails does `findClass` ask the
     * byte function for class bytes to define.
     */
    public static final class CustomClassLoader extends ClassLoader {

        /**
         * Maps a binary class name to class-file bytes; may be null, in which case nothing beyond
         * the parent can be loaded.
         */
        private final Function<String, byte[]> classByteFunc;

        public CustomClassLoader(final Function<String, byte[]> classByteFunc) {
            super(CustomClassLoader.class.getClassLoader());
            this.classByteFunc = classByteFunc;
        }

        public CustomClassLoader() {
            this(null);
        }

        /**
         * A non-blank name follows parent-first delegation with linking. A blank name instead asks
         * the function for bytes under a null name and defines whatever class they contain.
         * Without a function that case gives null.
         */
        @Override
        public Class<?> loadClass(final String name) throws ClassNotFoundException {
            if (Validator.nonBlank(name)) return super.loadClass(name, true);
            return classByteFunc == null ? null : loadClass(classByteFunc.apply(null));
        }

        /**
         * Passing a null name lets the class file supply its own name. Each call defines a new
         * class in this loader, so defining the same name twice in one loader fails with
         * `LinkageError`. Empty input is rejected by `requireNonEmpty`.
         */
        public Class<?> loadClass(final byte[] bytes) {
            Validator.requireNonEmpty(bytes);
            return defineClass(null, bytes, 0, bytes.length);
        }

        /**
         * Reached only after the parent failed. Null or empty bytes fall through to
         * `ClassLoader.findClass`, which throws `ClassNotFoundException`.
         */
        @Override
        protected Class<?> findClass(final String name) throws ClassNotFoundException {
            final byte[] bytes;
            if (classByteFunc != null && Validator.nonEmpty(bytes = classByteFunc.apply(name)))
                return defineClass(name, bytes, 0, bytes.length);
            return super.findClass(name);
        }

    }

    /**
     * Reads each requested class's stream fully into bytes through `IOHelp.read`; a null source
     * function gives a null loader.
     */
    public static ClassLoader getClassLoader(final Function<String, InputStream> classIs) {
        if (classIs == null) return null;
        return new CustomClassLoader(name -> IOHelp.read(classIs.apply(name)));
    }

    /**
     * The modifier sees the raw bytes read for each class and returns the bytes that are actually
     * defined, for example transformed bytecode.
     */
    public static ClassLoader getClassLoader(final Function<String, InputStream> classIs,
                                             final Function<byte[], byte[]> modifier) {
        if (classIs == null) return null;
        return new CustomClassLoader(name -> modifier.apply(IOHelp.read(classIs.apply(name))));
    }

    /**
     * Modifiers run in array order through `andThen`, and the chain is rebuilt on every lookup. At
     * least one modifier is required, since `modifiers[0]` is read on the first lookup.
     */
    @SafeVarargs
    public static ClassLoader getClassLoader(final Function<String, InputStream> classIs,
                                             final Function<byte[], byte[]>... modifiers) {
        if (classIs == null) return null;
        return new CustomClassLoader(name -> {
            Function<byte[], byte[]> modifier = modifiers[0];
            for (int i = 1; i < modifiers.length; i++)
                modifier = modifier.andThen(modifiers[i]);
            return modifier.apply(IOHelp.read(classIs.apply(name)));
        });
    }

    /**
     * Loader whose bytes come from `.class` files under the given directory, or from the context
     * loader's root when the directory is blank.
     */
    public static ClassLoader getClassLoader(final String classpath) {
        return getClassLoader(t -> getLocalClassIs(classpath, t));
    }

    /**
     * Turns a binary name into a relative file path, so `a.b.C` becomes `a/b/C.class`, and opens
     * it under `classpath`. With a blank classpath it opens it under the directory the context
     * loader gives for the empty resource name. Any failure falls back to `IOHelp.getIsFromURL`
     * with the same relative path, and if that also fails the result is null.
     */
    public static InputStream getLocalClassIs(final String classpath, final String name) {
        if (Validator.isBlank(name)) return null;
        final String path = name.replace('.', '/') + ".class";
        try {
            return IOHelp.getBis(Validator.isBlank(classpath) ?
                    new File(FileHelp.fromUrl(Thread.currentThread().getContextClassLoader().getResource("")), path) :
                    new File(classpath, path));
        } catch (Throwable t) {
            try {
                return IOHelp.getIsFromURL(path);
            } catch (Throwable cause) {
                return null;
            }
        }
    }

    /**
     * Same file source as the single-argument form, with one byte modifier applied before
     * definition.
     */
    public static ClassLoader getClassLoader(final String classpath, final Function<byte[], byte[]> modifier) {
        return getClassLoader(name -> getLocalClassIs(classpath, name), modifier);
    }

    /**
     * Same file source, with the modifiers chained in order; at least one is required.
     */
    @SafeVarargs
    public static ClassLoader getClassLoader(final String classpath, final Function<byte[], byte[]>... modifiers) {
        return getClassLoader(name -> getLocalClassIs(classpath, name), modifiers);
    }

    /**
     * Superclasses from nearest to farthest, with `Object` excluded. Interfaces and classes
     * extending `Object` directly give an empty list.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<Class<? super T>> getSuperClasses(final Class<T> cls) {
        if (cls == null) return Collections.emptyList();
        List<Class<? super T>> result = new LinkedList<>();
        Class<? super T> cur = cls.getSuperclass();
        while (cur != null && cur != Object.class) {
            result.add(cur);
            cur = cur.getSuperclass();
        }
        return result.isEmpty() ? Collections.emptyList() : result;
    }

    /**
     * Breadth-first over member classes: all direct members first, then their members, level by
     * level, so nested classes at every depth are included.
     */
    public static List<Class<?>> getInnerClasses(final Class<?> cls) {
        if (cls == null) return Collections.emptyList();
        List<Class<?>> result = new LinkedList<>();
        Queue<Class<?>[]> queue = new LinkedList<>();
        queue.offer(cls.getDeclaredClasses());
        while (queue.size() > 0) {
            for (Class<?> c : queue.poll()) {
                result.add(c);
                queue.offer(c.getDeclaredClasses());
            }
        }
        return result.isEmpty() ? Collections.emptyList() : result;
    }

    /**
     * Asks the context loader for every classpath root that holds the package directory. Directory
     * roots are walked recursively and jar roots are scanned entry by entry. Classes are loaded
     * without initialization and kept when the predicate accepts them. An empty package name scans
     * every root. A positive limit stops the scan once reached, and I/O failures in a root skip
     * that root.
     */
    public static List<Class<?>> getClasses(final Predicate<Class<?>> predicate,
                                            final int limit,
                                            String packageName) {
        if (predicate == null || packageName == null) return Collections.emptyList();
        final String packagePath = packageName.replace('.', '/');
        Enumeration<URL> resources;
        try {
            resources = Thread.currentThread().getContextClassLoader().getResources(packagePath);
        } catch (IOException e) {
            return Collections.emptyList();
        }
        // The trailing dot lets simple class names be appended directly; the empty package stays
        // empty so names do not start with a dot.
        packageName = "".equals(packageName) ? "" : packageName + ".";
        List<Class<?>> result = new LinkedList<>();
        URL url;
        String protocol;
        while (resources.hasMoreElements()) {
            url = resources.nextElement();
            protocol = url.getProtocol();
            if ("file".equals(protocol))
                try {
                    // The URL path is percent-decoded, so a directory whose name contains a space,
                    // written as "%20" in the URL, still maps to the real file.
                    getClassesFromFile(
                            predicate,
                            limit,
                            packageName,
                            new File(URLDecoder.decode(url.getFile(), StandardCharsets.UTF_8.name())),
                            result
                    );
                } catch (UnsupportedEncodingException e) {
                }
            else if ("jar".equals(protocol)) try {
                getClassesFromJarFile(
                        predicate,
                        limit,
                        packageName,
                        ((JarURLConnection) url.openConnection()).getJarFile(),
                        packagePath,
                        result
                );
            } catch (IOException e) {
            }
            // The limit is checked after each root as well as inside the scanners, so no further
            // roots are opened once it is met.
            if (limit > 0 && result.size() >= limit) break;
        }
        return result.isEmpty() ? Collections.emptyList() : result;
    }

    /**
     * Directories extend the package prefix and recurse; each `.class` file is loaded by prefix
     * plus file name. Any `Throwable` from loading or from the predicate skips only that file, so
     * one broken class does not stop the scan.
     */
    private static void getClassesFromFile(Predicate<Class<?>> predicate, int limit, String packageName, File file, List<Class<?>> result) {
        File[] files = file.listFiles(child -> child.isDirectory() || child.getName().endsWith(".class"));
        if (Validator.isEmpty(files)) return;
        Class<?> forName;
        for (File f : files) {
            if (limit > 0 && result.size() >= limit) return;
            if (f.isDirectory()) getClassesFromFile(
                    predicate,
                    limit,
                    packageName + f.getName() + ".",
                    f,
                    result
            );
            else try {
                // strip the ".class" suffix
                forName = forName(packageName + f.getName().substring(0, f.getName().length() - 6), false, null);
                if (predicate.test(forName)) {
                    result.add(forName);
                    if ((limit > 0 && result.size() >= limit)) return;
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Reads every entry of the jar and keeps `.class` entries that lie under `packagePath`,
     * deriving each class's package from the entry's own directory, so classes in subpackages are
     * found too.
     */
    private static void getClassesFromJarFile(Predicate<Class<?>> predicate, int limit, String packageName, JarFile jarFile, String packagePath, List<Class<?>> result) {
        Enumeration<JarEntry> entries = jarFile.entries();
        JarEntry entry;
        String name;
        int last;
        Class<?> forName;
        while (entries.hasMoreElements()) {
            entry = entries.nextElement();
            name = entry.getName();
            // Drops a leading slash so entry names compare against the slash-free package path.
            name = name.charAt(0) == '/' ? name.substring(1) : name;
            // The slash appended to both sides makes "a/b" match "a/b/X.class" and the directory
            // "a/b/" itself, but not "a/bc/X.class", since "a/bc/X.class/" does not start with
            // "a/b/".
            if (!(name + '/').startsWith(packagePath.isEmpty() ? "" : packagePath + '/')) continue;
            // For "a/b/c/X.class" this sets the prefix to "a.b.c.", whose length equals that of
            // the directory part "a/b/c/".
            if ((last = name.lastIndexOf('/')) != -1)
                packageName = name.substring(0, last).replace('/', '.') + '.';
            if (!name.endsWith(".class") || entry.isDirectory()) continue;
            try {
                // strip the ".class" suffix
                forName = forName(packageName + name.substring(packageName.length(), name.length() - 6), false, null);
                if (!predicate.test(forName)) continue;
                result.add(forName);
                if (limit > 0 && result.size() >= limit) break;
            } catch (Throwable e) {
            }
        }
    }

    public static List<Class<?>> getClasses(final Predicate<Class<?>> predicate, final int limit) {
        return getClasses(predicate, limit, "");
    }

    public static List<Class<?>> getClasses(final Predicate<Class<?>> predicate, final String packageName) {
        return getClasses(predicate, 0, packageName);
    }

    public static List<Class<?>> getClasses(final Predicate<Class<?>> predicate) {
        return getClasses(predicate, 0, "");
    }

    /**
     * Scans each non-blank package in order and appends the results. With a positive limit, each
     * package gets only the remaining budget and the loop stops once it is used up. A zero or
     * negative limit scans all packages.
     */
    public static List<Class<?>> getClasses(final Predicate<Class<?>> predicate,
                                            int limit,
                                            String... packageNames) {
        if (predicate == null) return Collections.emptyList();
        final List<Class<?>> result = new LinkedList<>();
        for (String name : packageNames)
            if (!Validator.isBlank(name)) {
                if (limit > 0) {
                    if (result.size() >= limit) break;
                    result.addAll(getClasses(
                            predicate,
                            limit - result.size(),
                            name
                    ));
                } else result.addAll(getClasses(
                        predicate,
                        limit,
                        name
                ));
            }
        return result.isEmpty() ? Collections.emptyList() : result;
    }

    public static List<Class<?>> getClasses(final Predicate<Class<?>> predicate, String... packageNames) {
        return getClasses(predicate, 0, packageNames);
    }

    /**
     * Keeps concrete classes, not abstract and not interfaces, that are assignable to `cls`; this
     * includes `cls` itself when it is concrete. The caller's predicate then filters further.
     * Every call scans the classpath, so the cost grows with the classpath size.
     */
    public static List<Class<?>> getChildClasses(final Class<?> cls, final Predicate<Class<?>> predicate,
                                                 final int limit,
                                                 final String packageName) {
        if (cls == null || predicate == null || packageName == null) return Collections.emptyList();
        return getClasses(
                c -> !Modifier.isAbstract(c.getModifiers()) && !Modifier.isInterface(c.getModifiers()) && cls.isAssignableFrom(c) && predicate.test(c),
                limit,
                packageName
        );
    }

    public static List<Class<?>> getChildClasses(final Class<?> cls, final Predicate<Class<?>> predicate, final int limit) {
        return getChildClasses(cls, predicate, limit, "");
    }

    public static List<Class<?>> getChildClasses(final Class<?> cls, final Predicate<Class<?>> predicate, final String packageName) {
        return getChildClasses(cls, predicate, 0, packageName);
    }

    public static List<Class<?>> getChildClasses(final Class<?> cls, final Predicate<Class<?>> predicate) {
        return getChildClasses(cls, predicate, 0, "");
    }

    /**
     * Multi-package variant with the same concreteness and subtype test, delegating limit handling
     * to the package-list `getClasses`.
     */
    public static List<Class<?>> getChildClasses(final Class<?> cls, final Predicate<Class<?>> predicate,
                                                 final int limit,
                                                 final String... packageNames) {
        if (cls == null || predicate == null) return Collections.emptyList();
        return getClasses(
                c -> !Modifier.isAbstract(c.getModifiers()) && !Modifier.isInterface(c.getModifiers()) && cls.isAssignableFrom(c) && predicate.test(c),
                limit,
                packageNames
        );
    }

    public static List<Class<?>> getChildClasses(final Class<?> cls, final Predicate<Class<?>> predicate, String... packageNames) {
        return getChildClasses(cls, predicate, 0, packageNames);
    }

    /**
     * Accepts every concrete subtype, so only the limit and package restrict the result.
     */
    public static List<Class<?>> getChildClasses(final Class<?> cls, final int limit, final String packageName) {
        return getChildClasses(cls, c -> true, limit, packageName);
    }

    public static List<Class<?>> getChildClasses(final Class<?> cls, final int limit) {
        return getChildClasses(cls, limit, "");
    }

    public static List<Class<?>> getChildClasses(final Class<?> cls, final String packageName) {
        return getChildClasses(cls, 0, packageName);
    }

    public static List<Class<?>> getChildClasses(final Class<?> cls) {
        return getChildClasses(cls, 0, "");
    }

    /**
     * Primitives give their boxed zero value and `Void` gives null. A concrete class is built
     * through a no-argument constructor that it declares itself, because the cache also holds
     * superclass constructors. Failures during construction give null. Abstract classes and
     * interfaces are instead tried through each concrete subclass found on the classpath, in scan
     * order, and the first that builds wins.
     */
    @SuppressWarnings("unchecked")
    public static <T> T newObject(final Class<? extends T> cls) {
        if (cls == null) return null;
        if (isPrimitive(cls) || !Modifier.isAbstract(cls.getModifiers()) && !Modifier.isInterface(cls.getModifiers())) {
            if (isPrimitive(cls)) {
                if (cls == boolean.class) return (T) (Boolean) false;
                if (cls == byte.class) return (T) (Byte) (byte) 0;
                if (cls == char.class) return (T) (Character) (char) 0;
                if (cls == short.class) return (T) (Short) (short) 0;
                if (cls == int.class) return (T) (Integer) 0;
                if (cls == long.class) return (T) (Long) 0L;
                if (cls == double.class) return (T) (Double) 0D;
                if (cls == float.class) return (T) (Float) 0F;
                // All eight value primitives are handled above and `isPrimitive` excludes `void`,
                // so this is reached only if that coverage breaks.
                throw PRException.impossible();
            }
            if (cls == void.class || cls == Void.class) return null;
            final List<Constructor<?>> constructors = constructors(cls, c -> c.getDeclaringClass() == cls && c.getParameterCount() == 0, 1);
            // Without an own no-argument constructor, no other constructor is tried and the result
            // is null.
            if (constructors.isEmpty()) return null;
            try {
                return (T) constructors.get(0).newInstance();
            } catch (InstantiationException | InvocationTargetException | IllegalAccessException e) {
                return null;
            }
        }
        // Recurses into each concrete subclass in scan order; the first non-null instance wins,
        // and null results are skipped.
        return getChildClasses(cls).stream()
                .map(c -> newObject((Class<? extends T>) c))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    /**
     * Tries each one-parameter constructor declared by the class itself, in cache order. A
     * constructor whose parameter type rejects `initarg` throws `IllegalArgumentException`, which
     * is swallowed, so the next one is tried. Null means none accepted the argument.
     */
    @SuppressWarnings("unchecked")
    public static <T> T newObject(final Class<? extends T> cls, final Object initarg) {
        if (cls == null) return null;
        if (!Modifier.isAbstract(cls.getModifiers()) && !Modifier.isInterface(cls.getModifiers())) {
            for (Constructor<?> constructor : constructors(cls, c -> c.getDeclaringClass() == cls && c.getParameterCount() == 1)) {
                try {
                    return (T) constructor.newInstance(initarg);
                } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                }
            }
            return null;
        }
        return getChildClasses(cls).stream()
                .map(c -> newObject((Class<? extends T>) c, initarg))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    /**
     * Same as the one-argument form, but matches constructors by arity equal to `initargs.length`
     * and passes the array as the argument list.
     */
    @SuppressWarnings("unchecked")
    public static <T> T newObject(final Class<? extends T> cls, final Object... initargs) {
        if (cls == null) return null;
        if (!Modifier.isAbstract(cls.getModifiers()) && !Modifier.isInterface(cls.getModifiers())) {
            for (Constructor<?> constructor : constructors(cls, c -> c.getDeclaringClass() == cls && c.getParameterCount() == initargs.length)) {
                try {
                    return (T) constructor.newInstance(initargs);
                } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                }
            }
            return null;
        }
        return getChildClasses(cls).stream()
                .map(c -> newObject((Class<? extends T>) c, initargs))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    /**
     * With no loader, the class is loaded and initialized through `forName`, where an unknown name
     * gives null and in turn a null result. With a loader, that loader's `loadClass` is used. Any
     * `Throwable`, including class-loading errors, yields null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T newObject(String className, ClassLoader classLoader) {
        try {
            return newObject((Class<? extends T>) (classLoader == null ? forName(className, true) : classLoader.loadClass(className)));
        } catch (Throwable t) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T newObject(String className, ClassLoader classLoader, final Object initarg) {
        try {
            return newObject((Class<? extends T>) (classLoader == null ? forName(className, true) : classLoader.loadClass(className)), initarg);
        } catch (Throwable t) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T newObject(String className, ClassLoader classLoader, final Object... initargs) {
        try {
            return newObject((Class<? extends T>) (classLoader == null ? forName(className, true) : classLoader.loadClass(className)), initargs);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Builds a new file-based loader on every call. Because of parent-first delegation, classes
     * the parent can load still come from the parent, and only the rest are defined from the
     * classpath directory.
     */
    public static <T> T newObject(final String className, final String classpath) {
        return newObject(className, getClassLoader(classpath));
    }

    public static <T> T newObject(final String className, final String classpath, final Object initarg) {
        return newObject(className, getClassLoader(classpath), initarg);
    }

    public static <T> T newObject(final String className, final String classpath, final Object... initargs) {
        return newObject(className, getClassLoader(classpath), initargs);
    }

    /**
     * Shallow copy: builds an empty instance through the no-argument path of `newObject`, which
     * must succeed or `requireNonNull` throws. It then copies every instance field, inherited ones
     * included, by reference. Final instance fields can be written because `accessible` opened
     * them. The copy runs on a parallel stream, with each field written once.
     */
    @SuppressWarnings("unchecked")
    public static <T> T cloneObject(final T t) {
        if (t == null) return null;
        final Class<T> cls = (Class<T>) t.getClass();
        final T obj = Objects.requireNonNull(newObject(cls));
        fields(cls).parallelStream().forEach(f -> setField(f, obj, getField(f, t)));
        return obj;
    }

    /**
     * An `IllegalAccessException` gives null; other reflective errors, such as a receiver of the
     * wrong type, propagate.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getField(final Field field, final Object obj) {
        try {
            return (T) field.get(obj);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /**
     * An `IllegalAccessException` is ignored without notice, so a refused write leaves the field
     * unchanged.
     */
    public static void setField(final Field field, final Object obj, final Object val) {
        try {
            field.set(obj, val);
        } catch (IllegalAccessException e) {
        }
    }

    /**
     * Shared by `enumSet(Class)` and `enumSets`. Keys are enum classes, or interfaces whose
     * implementing enums were gathered; values are the constant lists, or empty lists for
     * failures.
     */
    private static final MapCache<Class<?>, List<?>> ENUM_CACHE = new MapCache<>(128);

    /**
     * Returns the constants of an enum type in ordinal order, which is the iteration order of
     * `EnumSet`. Non-enum classes give an empty list. A class whose `EnumSet` cannot be built is
     * cached as empty, so the failure is not retried.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Enum<T>> List<T> enumSet(final Class<?> cls) {
        if (cls == null || !Enum.class.isAssignableFrom(cls)) return Collections.emptyList();
        List<T> result = (List<T>) ENUM_CACHE.get(cls);
        if (result != null) return result;
        EnumSet<T> enumSet = null;
        try {
            enumSet = EnumSet.allOf((Class<T>) cls);
        } catch (Throwable e) {
        }
        if (enumSet == null) {
            ENUM_CACHE.put(cls, Collections.emptyList());
            return Collections.emptyList();
        }
        ENUM_CACHE.put(cls, result = ToList.collectArray(enumSet.stream()));
        return result;
    }

    /**
     * A non-interface is delegated to the per-enum lookup, which does its own caching. For an
     * interface, every concrete subclass on the classpath is scanned and the constants of the
     * enums among them are merged. The merged list is cached under the interface, so later calls
     * skip the classpath scan.
     */
    @SuppressWarnings("unchecked")
    public static <S> List<S> enumSets(Class<S> cls) {
        if (cls == null) return Collections.emptyList();
        List<S> result = (List<S>) ENUM_CACHE.get(cls);
        if (result != null) return result;
        if (!Modifier.isInterface(cls.getModifiers())) return (List<S>) enumSet(cls);
        result = ToList.collectArray(
                getChildClasses(cls).parallelStream()
                        .map(AccessibleHelp::enumSet)
                        .filter(Validator::nonEmpty)
                        .flatMap(Collection::stream)
                        .map(t -> t)
        );
        ENUM_CACHE.put(cls, result);
        return result;
    }

    /**
     * Keyed by the characters of the requested type name. It holds the resolved `IEnum` class, or
     * `NullConstant.CLASS` as a remembered miss, so failed names are not scanned again.
     */
    private static final LTST<Class<?>> ENUM_CLASS_ST = LTST.of();

    /**
     * A name with a dot after its first character is loaded directly. A simple name instead
     * triggers a classpath scan for the first `IEnum` class with that simple name, for example
     * "Color". The outcome, hit or miss, is stored in `ENUM_CLASS_ST`, and the constants are
     * returned typed as `IEnum`.
     */
    @SuppressWarnings("unchecked")
    public static <E extends Enum<E>, T extends IEnum<?, ?>> List<T> enumSet(final String typeName) {
        if (Validator.isBlank(typeName)) return Collections.emptyList();
        final char[] chars = typeName.toCharArray();
        Class<?> cls = ENUM_CLASS_ST.get(chars);
        if (cls == null) {
            if (typeName.indexOf(".") > 0) cls = forName(typeName);
            else {
                List<Class<?>> classes = getClasses(
                        c -> IEnum.class.isAssignableFrom(c) && c.getSimpleName().equals(typeName),
                        1
                );
                if (classes.isEmpty()) cls = null;
                else cls = classes.get(0);
            }
            // Classes that do not implement `IEnum` are treated as misses and recorded with the
            // marker.
            if (cls == null || !IEnum.class.isAssignableFrom(cls)) cls = NullConstant.CLASS;
            ENUM_CLASS_ST.put(chars, cls);
        }
        if (cls == NullConstant.CLASS) return Collections.emptyList();
        // An `IEnum` class that is not an enum gives an empty list from `enumSet` and therefore an
        // empty result.
        List<E> ts = enumSet(cls);
        if (ts.isEmpty()) return Collections.emptyList();
        return ToList.explicitCollect(ts.stream().map(e -> (IEnum<?, ?>) e), ts.size());
    }

    /**
     * Resolves the no-argument method on the receiver's runtime class through `getMethod`, so an
     * override in the subclass is used. Reflective access and target exceptions are wrapped by
     * `PRException.of`, and a null receiver throws `NullPointerException`.
     */
    @SuppressWarnings("unchecked")
    public static <T, U> U invoke(T receiver, String methodName) {
        try {
            Method method = getMethod(receiver.getClass(), methodName);
            if (method.getReturnType() == void.class) {
                method.invoke(receiver);
                return null;
            }
            return (U) method.invoke(receiver);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw PRException.of(e);
        }
    }

    /**
     * `ptype` only guides overload selection through the most-specific rule of the one-parameter
     * `getMethod`; `arg` is what gets passed.
     */
    @SuppressWarnings("unchecked")
    public static <T, U> U invoke(T receiver, String methodName, Class<?> ptype, Object arg) {
        try {
            Method method = getMethod(receiver.getClass(), methodName, ptype);
            if (method.getReturnType() == void.class) {
                method.invoke(receiver, arg);
                return null;
            }
            return (U) method.invoke(receiver, arg);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw PRException.of(e);
        }
    }

    /**
     * Uses the arity-checked `getMethod` with `match` to pick among overloads, then passes `args`
     * as the argument array.
     */
    @SuppressWarnings("unchecked")
    public static <T, U> U invoke(T receiver, String methodName, Class<?>[] ptypes, Object[] args) {
        try {
            Method method = getMethod(receiver.getClass(), methodName, ptypes);
            if (method.getReturnType() == void.class) {
                method.invoke(receiver, args);
                return null;
            }
            return (U) method.invoke(receiver, args);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw PRException.of(e);
        }
    }

    /**
     * Creates the receiver by class name through its no-argument constructor first. If `newObject`
     * returns null, the later `getClass` call throws `NullPointerException`.
     */
    public static <T> T invoke(String name, ClassLoader classLoader, String methodName) {
        return invoke(newObject(name, classLoader), methodName);
    }

    public static <T> T invoke(String name, ClassLoader classLoader, String methodName, Class<?> ptype, Object arg) {
        return invoke(newObject(name, classLoader), methodName, ptype, arg);
    }

    public static <T> T invoke(String name, ClassLoader classLoader, String methodName, Class<?>[] ptypes, Object[] args) {
        return invoke(newObject(name, classLoader), methodName, ptypes, args);
    }

    /**
     * Calls through a method handle whose type must match the declared return type exactly; a null
     * `rtype` means `void`. The lookup is created here, so only members accessible to this class
     * can be found. With `limit` "static" a static method is sought; otherwise a virtual method
     * bound to the receiver is sought. Any `Throwable` is wrapped by `PRException.of`.
     */
    @SuppressWarnings("unchecked")
    public static <T, U> U invoke(T receiver, String methodName, String limit, Class<?> rtype) {
        MethodHandle methodHandle = getMethodHandle(limit, MethodHandles.lookup(), receiver, methodName, MethodType.methodType(rtype == null ? void.class : rtype));
        try {
            if (rtype == null || rtype == void.class) {
                methodHandle.invokeWithArguments();
                return null;
            }
            return (U) methodHandle.invokeWithArguments();
        } catch (Throwable t) {
            throw PRException.of(t);
        }
    }

    /**
     * Virtual lookup first, binding the receiver so that the handle takes only the declared
     * parameters. `findVirtual` throws `IllegalAccessException` for a static method, and that case
     * retries as a static lookup on the same class. A missing method is reported as
     * `ServerFailure.NoSuchMethodException`.
     */
    private static <T> MethodHandle getMethodHandle(String limit, MethodHandles.Lookup lookup, T receiver, String name, MethodType type) {
        try {
            if ("static".equals(limit))
                return lookup.findStatic(receiver.getClass(), name, type);
            try {
                return lookup.findVirtual(receiver.getClass(), name, type).bindTo(receiver);
            } catch (NoSuchMethodException e) {
                throw PRException.of(ServerFailure.NoSuchMethodException);
            } catch (IllegalAccessException e) {
                return lookup.findStatic(receiver.getClass(), name, type);
            }
        } catch (Throwable t) {
            throw PRException.of(t);
        }
    }

    /**
     * The empty `limit` is not "static", so a virtual lookup is tried first.
     */
    public static <T, U> U invoke(T receiver, String methodName, Class<?> rtype) {
        return invoke(receiver, methodName, "", rtype);
    }

    /**
     * The method type has a single parameter `ptype`, and `arg` is passed as the only argument to
     * `invokeWithArguments`.
     */
    @SuppressWarnings("unchecked")
    public static <T, U> U invoke(T receiver, String methodName, String limit, Class<?> rtype, Class<?> ptype, Object arg) {
        MethodHandle methodHandle = getMethodHandle(limit, MethodHandles.lookup(), receiver, methodName, MethodType.methodType(rtype == null ? void.class : rtype, ptype));
        try {
            if (rtype == null || rtype == void.class) {
                methodHandle.invokeWithArguments(arg);
                return null;
            }
            return (U) methodHandle.invokeWithArguments(arg);
        } catch (Throwable t) {
            throw PRException.of(t);
        }
    }

    /**
     * A null `limit` behaves like any value other than "static".
     */
    public static <T, U> U invoke(T receiver, String methodName, Class<?> rtype, Class<?> ptype, Object arg) {
        return invoke(receiver, methodName, null, rtype, ptype, arg);
    }

    /**
     * `ptypes` must list the declared parameter types exactly, because method-handle lookup does
     * no overload matching.
     */
    @SuppressWarnings("unchecked")
    public static <T, U> U invoke(T receiver, String methodName, String limit, Class<?> rtype, Class<?>[] ptypes, Object[] args) {
        MethodHandle methodHandle = getMethodHandle(limit, MethodHandles.lookup(), receiver, methodName, MethodType.methodType(rtype == null ? void.class : rtype, ptypes));
        try {
            if (rtype == null || rtype == void.class) {
                methodHandle.invokeWithArguments(args);
                return null;
            }
            return (U) methodHandle.invokeWithArguments(args);
        } catch (Throwable t) {
            throw PRException.of(t);
        }
    }

    public static <T, U> U invoke(T receiver, String methodName, Class<?> rtype, Class<?>[] ptypes, Object[] args) {
        return invoke(receiver, methodName, null, rtype, ptypes, args);
    }

    /**
     * Builds the receiver by name through its no-argument constructor and then calls through a
     * method handle.
     */
    public static <T> T invoke(String name, ClassLoader classLoader, String methodName, String limit, Class<?> rtype) {
        return invoke(newObject(name, classLoader), methodName, limit, rtype);
    }

    public static <T> T invoke(String name, ClassLoader classLoader, String methodName, Class<?> rtype) {
        return invoke(newObject(name, classLoader), methodName, "", rtype);
    }

    public static <T> T invoke(String name, ClassLoader classLoader, String methodName, String limit, Class<?> rtype, Class<?> ptype, Object arg) {
        return invoke(newObject(name, classLoader), methodName, limit, rtype, ptype, arg);
    }

    public static <T> T invoke(String name, ClassLoader classLoader, String methodName, Class<?> rtype, Class<?> ptype, Object arg) {
        return invoke(newObject(name, classLoader), methodName, null, rtype, ptype, arg);
    }

    public static <T> T invoke(String name, ClassLoader classLoader, String methodName, String limit, Class<?> rtype, Class<?>[] ptypes, Object[] args) {
        return invoke(newObject(name, classLoader), methodName, limit, rtype, ptypes, args);
    }

    public static <T> T invoke(String name, ClassLoader classLoader, String methodName, Class<?> rtype, Class<?>[] ptypes, Object[] args) {
        return invoke(newObject(name, classLoader), methodName, null, rtype, ptypes, args);
    }

    /**
     * False when either the element or the annotation type is null, so the combined checks below
     * can take nulls.
     */
    public static boolean isAnnotationPresent(AnnotatedElement a, Class<? extends Annotation> c) {
        return a != null && c != null && a.isAnnotationPresent(c);
    }

    public static boolean nonAnnotationPresent(AnnotatedElement a, Class<? extends Annotation> c) {
        return !isAnnotationPresent(a, c);
    }

    public static boolean isAnyAnnotationPresent(AnnotatedElement a, Class<? extends Annotation> c1, Class<? extends Annotation> c2) {
        return isAnnotationPresent(a, c1) || isAnnotationPresent(a, c2);
    }

    public static boolean nonAnyAnnotationPresent(AnnotatedElement a, Class<? extends Annotation> c1, Class<? extends Annotation> c2) {
        return !isAnyAnnotationPresent(a, c1, c2);
    }

    /**
     * Checks the annotation types in parallel; an empty list gives false.
     */
    public static boolean isAnyAnnotationPresent(AnnotatedElement a, Class<? extends Annotation>... cs) {
        return Arrays.stream(cs).parallel().anyMatch(c -> isAnnotationPresent(a, c));
    }

    public static boolean nonAnyAnnotationPresent(AnnotatedElement a, Class<? extends Annotation>... cs) {
        return !isAnyAnnotationPresent(a, cs);
    }

    public static boolean isAllAnnotationPresent(AnnotatedElement a, Class<? extends Annotation> c1, Class<? extends Annotation> c2) {
        return isAnnotationPresent(a, c1) && isAnnotationPresent(a, c2);
    }

    public static boolean nonAllAnnotationPresent(AnnotatedElement a, Class<? extends Annotation> c1, Class<? extends Annotation> c2) {
        return !isAllAnnotationPresent(a, c1, c2);
    }

    /**
     * Checks the annotation types in parallel; an empty list gives true, since `allMatch` over
     * nothing succeeds and a null type makes it false.
     */
    public static boolean isAllAnnotationPresent(AnnotatedElement a, Class<? extends Annotation>... cs) {
        return Arrays.stream(cs).parallel().allMatch(c -> isAnnotationPresent(a, c));
    }

    public static boolean nonAllAnnotationPresent(AnnotatedElement a, Class<? extends Annotation>... cs) {
        return !isAllAnnotationPresent(a, cs);
    }

    /**
     * Reads the first field, in subclass-first order and static fields included, that the
     * predicate accepts. A null object or no match gives null.
     */
    public static <T> T getField(Object obj, Predicate<Field> predicate) {
        List<Field> fields;
        if (obj == null || (fields = fields(obj.getClass(), predicate, 1)).isEmpty()) return null;
        return getField(fields.get(0), obj);
    }

    /**
     * A null annotation predicate accepts any field carrying the annotation.
     */
    public static <T, A extends Annotation> T getFieldByAnnotation(Object obj, Class<A> cls, Predicate<A> predicate) {
        return getField(obj, f -> isAnnotationPresent(f, cls) && (predicate == null || predicate.test(f.getAnnotation(cls))));
    }

    public static <T, A extends Annotation> T getFieldByAnnotation(Object obj, Class<A> cls) {
        return getField(obj, f -> isAnnotationPresent(f, cls));
    }

    /**
     * Writes the first field the predicate accepts; a null object or no matching field leaves
     * everything unchanged without notice.
     */
    public static void setField(Object obj, Predicate<Field> predicate, Object value) {
        List<Field> fields;
        if (obj == null || (fields = fields(obj.getClass(), predicate, 1)).isEmpty()) return;
        setField(fields.get(0), obj, value);
    }

    /**
     * A null annotation predicate selects the first field carrying the annotation.
     */
    public static <A extends Annotation> void setFieldByAnnotation(Object obj, Class<A> cls, Predicate<A> predicate, Object value) {
        setField(obj, f -> isAnnotationPresent(f, cls) && (predicate == null || predicate.test(f.getAnnotation(cls))), value);
    }

    public static <A extends Annotation> void setFieldByAnnotation(Object obj, Class<A> cls, Object value) {
        setField(obj, f -> isAnnotationPresent(f, cls), value);
    }

}
