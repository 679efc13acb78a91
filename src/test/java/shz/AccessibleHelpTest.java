/*
 * Exercises the AccessibleHelp reflection toolkit through small nested fixture types. It covers
 * type-name lookup and primitive checks, resolving generic arguments along a class hierarchy, and
 * listing fields, constructors and methods. It also covers picking the most specific overload,
 * loading classes from a directory, scanning packages on disk and in a jar, object creation and
 * cloning, enum lookup, reflective invocation and annotation-driven field access. The overload
 * fixtures return distinct letters, so each assertion shows which overload was chosen. The tests
 * share no state; the jar test swaps the thread's context class loader and restores it in a
 * finally block.
 */
package shz;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shz.scan.Grade;
import shz.scan.Shape;
import shz.scan.more.Triangle;

class AccessibleHelpTest {

    @Test
    void typeChecks() {
        // forName resolves primitive names and void to their Class objects, and it returns null
        // rather than throwing for an unknown name.
        assertEquals(int.class, AccessibleHelp.forName("int"));
        assertEquals(void.class, AccessibleHelp.forName("void"));
        assertEquals(String.class, AccessibleHelp.forName("java.lang.String"));
        assertNull(AccessibleHelp.forName("no.such.Type"));
        // isPrimitive reports void as not primitive, although Class.isPrimitive is true for
        // void.class.
        assertTrue(AccessibleHelp.isPrimitive(long.class));
        assertFalse(AccessibleHelp.isPrimitive(void.class));
        assertTrue(AccessibleHelp.isPrimitiveWrap(Character.class));
        assertFalse(AccessibleHelp.isPrimitiveWrap(String.class));
        // isCommon accepts a java.time type and an enum from the scan package but rejects a
        // collection interface.
        assertTrue(AccessibleHelp.isCommon(java.time.LocalDate.class));
        assertTrue(AccessibleHelp.isCommon(Grade.class));
        assertFalse(AccessibleHelp.isCommon(List.class));
        // canCast allows boxing int to Integer and widening a class to its supertype. It refuses
        // unboxing followed by widening (Integer to long), unrelated types, and narrowing from
        // List to ArrayList.
        assertTrue(AccessibleHelp.canCast(int.class, Integer.class));
        assertFalse(AccessibleHelp.canCast(Integer.class, long.class));
        assertFalse(AccessibleHelp.canCast(int.class, String.class));
        assertTrue(AccessibleHelp.canCast(ArrayList.class, List.class));
        assertFalse(AccessibleHelp.canCast(List.class, ArrayList.class));
    }

    /**
     * Leaf's String flows down as Mid's X, becomes Base's F and then Repo's T, while Base's E is
     * fixed to Integer. Resolving T from Leaf therefore has to follow that renaming chain through
     * two levels.
     */
    interface Repo<T> {
    }

    static abstract class Base<E, F> implements Repo<F> {
    }

    static class Mid<X> extends Base<Integer, X> {
    }

    static class Leaf extends Mid<String> {
        List<Integer> numbers;
    }

    /**
     * Names has a concrete parameterized superclass, ArrayList<String>, which gives identify
     * exactly one resolved type argument to report.
     */
    static class Names extends ArrayList<String> {
    }

    @Test
    void genericTypes() throws NoSuchFieldException {
        assertEquals(String.class, AccessibleHelp.getParameterizedType(Leaf.class, Repo.class, "T"));
        assertEquals(Integer.class, AccessibleHelp.getParameterizedType(Leaf.class, Base.class, "E"));
        // A type variable name that the target does not declare resolves to Object instead of null
        // or an exception.
        assertEquals(Object.class, AccessibleHelp.getParameterizedType(Leaf.class, Base.class, "Z"));
        Field numbers = Leaf.class.getDeclaredField("numbers");
        // getTypes on the List<Integer> field yields its type arguments; typeToClass with index 0
        // converts them to a one-element Class array.
        assertArrayEquals(new Class<?>[]{Integer.class}, AccessibleHelp.typeToClass(AccessibleHelp.getTypes(numbers), 0));
        // For a class, the first type argument comes from its direct generic superclass,
        // Mid<String>.
        assertEquals(String.class, AccessibleHelp.typeToClass(AccessibleHelp.getTypes(Leaf.class)[0]));
        // The result is expected to be empty for String, even though String implements a
        // parameterized interface.
        assertEquals(0, AccessibleHelp.getTypes(String.class).length);
        // identify joins the class name and the resolved argument's name in the shown format; a
        // null class gives the text null.
        assertEquals(Names.class.getName() + "-java.lang.String1", AccessibleHelp.identify(Names.class));
        assertEquals("null", AccessibleHelp.identify(null));
        // Index 1 is past the single type argument of List<Integer>, so typeToClass is expected to
        // throw PRException.
        assertThrows(PRException.class, () -> AccessibleHelp.typeToClass(AccessibleHelp.getTypes(numbers), 1));
    }

    /**
     * The f overloads take Object, Number and Integer, so the overload chosen for a given argument
     * type shows up as a different letter. The static counter and static twice test how static
     * members are included or left out.
     */
    public static class Parent {
        protected int a;
        public static int counter;

        public Parent() {
        }

        public Parent(int a) {
            this.a = a;
        }

        public String f() { return "0"; }

        public String f(Object o) { return "O"; }

        public String f(Number n) { return "N"; }

        public String f(Integer i) { return "I"; }

        public static String twice(String s) { return s + s; }
    }

    /**
     * Child's private b starts as "x". Two of its three constructors take one argument, which
     * matters for the constructor filters and for newObject picking by argument type.
     */
    public static class Child extends Parent {
        private String b = "x";

        public Child() {
        }

        public Child(String b) {
            this.b = b;
        }

        public Child(int a) {
            super(a);
        }

        /**
         * For (Long, String), the NO, NS and OS overloads all apply and NS is the most specific.
         * For (Long, List), only NO applies. For (String, Integer), none applies, because neither
         * a Number first nor a String second is given.
         */
        public String g(Number n, Object o) { return "NO"; }

        public String g(Number n, String s) { return "NS"; }

        public String g(Object n, String s) { return "OS"; }

        public String g(Integer i, Object o) { return "IO"; }

        /**
         * With (Long, Integer, String), all three h overloads apply and NIS wins. With (Long,
         * Integer, List), NIO beats NNO. With (Long, Long, String), only NNO takes a non-Integer
         * second argument.
         */
        public String h(Number n, Number m, Object o) { return "NNO"; }

        public String h(Number n, Integer m, Object o) { return "NIO"; }

        public String h(Number n, Integer m, String s) { return "NIS"; }

        /**
         * touch has a void return and a visible side effect, so invoking it can be checked through
         * b.
         */
        public void touch() {
            b = "touched";
        }

        public String join(String s) { return b + s; }

        /**
         * b is changed before the throw, so the number of trailing "!" shows how many times the
         * body actually ran.
         */
        public String fail() {
            b += "!";
            throw new IllegalStateException("failed");
        }
    }

    /**
     * Each call goes to a fresh Child, so results never depend on state left by an earlier
     * invocation.
     */
    private static String call(Method m, Object... args) throws Exception {
        return (String) m.invoke(new Child(), args);
    }

    @Test
    void members() throws Exception {
        // fieldNames lists Child's own field before the inherited one and leaves out the static
        // counter. fields with an accept-all filter counts three, static counter included.
        assertEquals(List.of("b", "a"), AccessibleHelp.fieldNames(Child.class));
        assertEquals(List.of("a"), AccessibleHelp.fieldNames(Child.class, n -> n.startsWith("a")));
        // The third argument caps the result; a limit of 1 keeps only the first name, b.
        assertEquals(List.of("b"), AccessibleHelp.fieldNames(Child.class, n -> true, 1));
        assertEquals(3, AccessibleHelp.fields(Child.class, f -> true).size());
        assertEquals(List.of(Parent.class), AccessibleHelp.fields(Child.class, f -> f.getName().equals("counter")).stream().map(Field::getDeclaringClass).collect(Collectors.toList()));
        // Five constructors matches Child's three plus Parent's two.
        assertEquals(5, AccessibleHelp.constructors(Child.class).size());
        // Three one-parameter constructors match: Child(String), Child(int) and Parent(int). The
        // limit of 2 cuts that to two.
        assertEquals(2, AccessibleHelp.constructors(Child.class, (Constructor<?> c) -> c.getParameterCount() == 1, 2).size());
        // methods includes inherited instance methods such as f but not the static twice.
        assertTrue(AccessibleHelp.methods(Child.class).stream().anyMatch(m -> m.getName().equals("f")));
        assertTrue(AccessibleHelp.methods(Child.class).stream().noneMatch(m -> m.getName().equals("twice")));
        assertEquals(1, AccessibleHelp.methods(Child.class, m -> m.getName().startsWith("g"), 1).size());

        // getMethod selects the most specific overload applicable to the given types. Long has no
        // exact f, so f(Number) is chosen, and String falls back to f(Object).
        assertEquals("0", call(AccessibleHelp.getMethod(Child.class, "f")));
        assertEquals("I", call(AccessibleHelp.getMethod(Child.class, "f", Integer.class), 1));
        assertEquals("N", call(AccessibleHelp.getMethod(Child.class, "f", Long.class), 1L));
        assertEquals("O", call(AccessibleHelp.getMethod(Child.class, "f", String.class), "s"));
        assertEquals("IO", call(AccessibleHelp.getMethod(Child.class, "g", Integer.class, Object.class), 1, 2));
        assertEquals("NS", call(AccessibleHelp.getMethod(Child.class, "g", Long.class, String.class), 1L, "s"));
        assertEquals("NO", call(AccessibleHelp.getMethod(Child.class, "g", Long.class, List.class), 1L, List.of()));
        assertEquals("NIS", call(AccessibleHelp.getMethod(Child.class, "h", Long.class, Integer.class, String.class), 1L, 2, "s"));
        assertEquals("NIO", call(AccessibleHelp.getMethod(Child.class, "h", Long.class, Integer.class, List.class), 1L, 2, List.of()));
        assertEquals("NNO", call(AccessibleHelp.getMethod(Child.class, "h", Long.class, Long.class, String.class), 1L, 2L, "s"));
        // No g accepts (String, Integer), and no method is named nothing; both lookups are
        // expected to throw PRException.
        assertThrows(PRException.class, () -> AccessibleHelp.getMethod(Child.class, "g", String.class, Integer.class));
        assertThrows(PRException.class, () -> AccessibleHelp.getMethod(Child.class, "nothing"));
    }

    @Test
    void classLoading(@TempDir Path dir) throws Exception {
        Path source = dir.resolve("Greeter.java");
        Files.writeString(source, "package loaded; public class Greeter { public String hello() { return \"hi\"; }"
                + " public String hello(String n) { return \"hi \" + n; } }");
        // The system compiler's run returns 0 on success; this guards the later assertions against
        // a failed compile.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), source.toString()));
        // Before loading from the directory, the class is invisible to plain lookup, so forName
        // returns null.
        assertNull(AccessibleHelp.forName("loaded.Greeter"));
        Object greeter = AccessibleHelp.newObject("loaded.Greeter", dir.toString());
        assertEquals("loaded.Greeter", greeter.getClass().getName());
        assertEquals("hi", AccessibleHelp.invoke(greeter, "hello"));
        ClassLoader loader = AccessibleHelp.getClassLoader(dir.toString());
        // Invocation by class name through a given loader, with a declared String parameter, picks
        // hello(String).
        assertEquals("hi you", AccessibleHelp.invoke("loaded.Greeter", loader, "hello", String.class, "you"));
        assertThrows(ClassNotFoundException.class, () -> loader.loadClass("loaded.Missing"));
        // CustomClassLoader defines a class straight from the compiled bytes, without any path.
        Class<?> defined = new AccessibleHelp.CustomClassLoader().loadClass(Files.readAllBytes(dir.resolve("loaded/Greeter.class")));
        assertEquals("loaded.Greeter", defined.getName());
    }

    @Test
    void classScanning() {
        // Scanning shz.scan also covers its sub-package, since Triangle from shz.scan.more is
        // found, and Shape itself is not returned.
        assertEquals(Set.of("Circle", "Square", "Triangle"),
                AccessibleHelp.getChildClasses(Shape.class, "shz.scan").stream().map(Class::getSimpleName).collect(Collectors.toSet()));
        // Scanning only the sub-package yields just the class declared there.
        assertEquals(List.of(Triangle.class), AccessibleHelp.getChildClasses(Shape.class, "shz.scan.more"));
        // getClasses with a plain subtype filter counts four classes, one more than
        // getChildClasses returns for the same package.
        assertEquals(4, AccessibleHelp.getClasses(c -> Shape.class.isAssignableFrom(c) && c != Shape.class, "shz.scan").size());
        // The limit caps the number of child classes found, checked for 1, 2 and 3.
        for (int limit = 1; limit <= 3; limit++)
            assertEquals(limit, AccessibleHelp.getChildClasses(Shape.class, limit, "shz.scan").size());
        // shz.scan.more is reached both directly and through shz.scan, yet Grade appears once and
        // no class is listed twice.
        assertEquals(List.of(Grade.class), AccessibleHelp.getClasses(c -> c.isEnum(), "shz.scan", "shz.scan.more"));
    }

    /**
     * Kid declares only a String constructor, so Parent's no-argument and int constructors are
     * available only by inheritance.
     */
    public static class Kid extends Parent {
        public Kid(String s) {
        }
    }

    @Test
    void newObjectBuildsOnlyTheClassItself() {
        // newObject uses only Kid's own constructors. With no arguments or an int, nothing matches
        // and it returns null.
        assertNull(AccessibleHelp.newObject(Kid.class));
        assertNull(AccessibleHelp.newObject(Kid.class, 5));
        assertEquals(Kid.class, AccessibleHelp.newObject(Kid.class, "s").getClass());
    }

    @Test
    void jdkTypesByReflection() {
        assertEquals(ArrayList.class, AccessibleHelp.newObject(ArrayList.class).getClass());
        assertEquals(3, (int) AccessibleHelp.invoke("abc", "length"));
        // Names declares no fields, so the non-empty result comes from fields inherited from JDK
        // superclasses.
        assertFalse(AccessibleHelp.fields(Names.class).isEmpty());
    }

    @Test
    void jarScanningKeepsToThePackage(@TempDir Path dir) throws Exception {
        // The two package names share the prefix jarpkg.scan, so scanning must match the whole
        // package segment and not a string prefix.
        Path in = dir.resolve("InJar.java"), next = dir.resolve("NextDoor.java");
        Files.writeString(in, "package jarpkg.scan; public class InJar {}");
        Files.writeString(next, "package jarpkg.scanner; public class NextDoor {}");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), in.toString(), next.toString()));
        Path jar = dir.resolve("scan.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // Directory entries are written before their class files, and only non-directory
            // entries get bytes.
            for (String name : List.of("jarpkg/scan/", "jarpkg/scan/InJar.class", "jarpkg/scanner/", "jarpkg/scanner/NextDoor.class")) {
                out.putNextEntry(new JarEntry(name));
                if (!name.endsWith("/")) out.write(Files.readAllBytes(dir.resolve(name)));
            }
        }
        // The scan goes through the thread's context class loader. The jar loader is installed for
        // the call, and the old loader is restored in finally so later tests are unaffected.
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        try (URLClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, old)) {
            Thread.currentThread().setContextClassLoader(loader);
            assertEquals(List.of("jarpkg.scan.InJar"), AccessibleHelp.getClasses(c -> true, "jarpkg.scan").stream().map(Class::getName).collect(Collectors.toList()));
        } finally {
            Thread.currentThread().setContextClassLoader(old);
        }
    }

    @Test
    void objects() {
        // For primitive types, newObject returns the type's default value: 0 for int and false for
        // boolean.
        assertEquals(0, (int) AccessibleHelp.newObject(int.class));
        assertEquals(false, AccessibleHelp.newObject(boolean.class));
        assertTrue(AccessibleHelp.newObject(Shape.class) instanceof Shape);
        // The constructor is picked by argument type: "y" reaches Child(String) and 7 reaches
        // Child(int). An explicit Object[] is spread as the argument list, so "z" also reaches
        // Child(String).
        assertEquals("y", ((Child) AccessibleHelp.newObject(Child.class, "y")).b);
        assertEquals(7, ((Child) AccessibleHelp.newObject(Child.class, 7)).a);
        assertEquals("z", ((Child) AccessibleHelp.newObject(Child.class, new Object[]{"z"})).b);
        Child child = new Child(3);
        // cloneObject returns a new instance carrying the inherited a (3) and the private b, which
        // keeps its initial "x".
        Child copy = AccessibleHelp.cloneObject(child);
        assertNotSame(child, copy);
        assertEquals(List.of(3, "x"), List.of(copy.a, copy.b));
        Field b = AccessibleHelp.fields(Child.class, f -> f.getName().equals("b")).get(0);
        // setField and getField work on the private b through the Field found by name.
        AccessibleHelp.setField(b, copy, "w");
        assertEquals("w", AccessibleHelp.getField(b, copy));
    }

    /**
     * Tone is implemented by two separate enums, so enumSets has to gather constants from both.
     * Order is not checked, hence the Set comparison.
     */
    public interface Tone {
    }

    public enum Warm implements Tone {RED, ORANGE}

    public enum Cold implements Tone {BLUE}

    @Test
    void enums() {
        assertEquals(List.of(Warm.RED, Warm.ORANGE), AccessibleHelp.enumSet(Warm.class));
        // A non-enum class yields an empty list rather than an error.
        assertEquals(List.of(), AccessibleHelp.enumSet(String.class));
        assertEquals(Set.of(Warm.RED, Warm.ORANGE, Cold.BLUE), Set.copyOf(AccessibleHelp.enumSets(Tone.class)));
        // Grade is found by simple name or by full name. An unknown name gives an empty list, and
        // so does the simple name of the nested Warm.
        assertEquals(List.of(Grade.LOW, Grade.HIGH), AccessibleHelp.enumSet("Grade"));
        assertEquals(List.of(Grade.LOW, Grade.HIGH), AccessibleHelp.enumSet("shz.scan.Grade"));
        assertEquals(List.of(), AccessibleHelp.enumSet("NoSuchGrade"));
        assertEquals(List.of(), AccessibleHelp.enumSet("Warm"));
    }

    @Test
    void invocation() {
        // The Class right after the method name is the expected return type. f with only
        // String.class answers "0", so the no-argument f ran and not f(Object).
        Child child = new Child();
        assertEquals("xa", AccessibleHelp.invoke(child, "join", String.class, "a"));
        // With Class[] and Object[] given, the arrays are the parameter types and the arguments;
        // Long and String select g(Number, String).
        assertEquals("NS", AccessibleHelp.invoke(child, "g", new Class<?>[]{Long.class, String.class}, new Object[]{1L, "s"}));
        // Here the return type is followed by the parameter type and then the argument.
        assertEquals("xb", AccessibleHelp.invoke(child, "join", String.class, String.class, "b"));
        assertEquals("0", AccessibleHelp.invoke(child, "f", String.class));
        // The declared parameter types Number and String match g(Number, String) exactly, while
        // the argument is a Long.
        assertEquals("NS", AccessibleHelp.invoke(child, "g", String.class, new Class<?>[]{Number.class, String.class}, new Object[]{1L, "s"}));
        // The "static" marker targets the static twice without the instance being its receiver,
        // and "t" becomes "tt".
        assertEquals("tt", AccessibleHelp.invoke(child, "twice", "static", String.class, String.class, "t"));
        // A void method returns null from invoke, whether void.class is given or no return type at
        // all. Resetting b between the calls proves the second call ran.
        assertNull(AccessibleHelp.invoke(child, "touch", void.class));
        assertEquals("touched", child.b);
        child.b = "x";
        assertNull(AccessibleHelp.invoke(child, "touch"));
        assertEquals("touched", child.b);
        // A method name that does not exist leads to PRException.
        assertThrows(PRException.class, () -> AccessibleHelp.invoke(child, "missing", String.class));
        // a method that throws runs once, and its own exception is kept
        PRException failed = assertThrows(PRException.class, () -> AccessibleHelp.invoke(child, "fail", String.class));
        // A single "!" after "touched" shows fail ran once. The cause kept is the method's own
        // IllegalStateException.
        assertEquals("touched!", child.b);
        assertTrue(failed.getCause() instanceof IllegalStateException);
    }

    /**
     * Id carries a value used to choose between fields, while Label is a bare marker.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface Id {
        String value() default "";
    }

    @Retention(RetentionPolicy.RUNTIME)
    @interface Label {
    }

    /**
     * id has both annotations, other has Id only, and name has none, so the presence checks have
     * distinct cases.
     */
    static class Tagged implements Serializable {
        @Id("main")
        @Label
        long id = 1;
        @Id("other")
        long other = 2;
        String name = "n";
    }

    @Test
    void annotationsAndFields() throws NoSuchFieldException {
        Field id = Tagged.class.getDeclaredField("id"), other = Tagged.class.getDeclaredField("other");
        // Repeated annotation types in the varargs, such as Id twice or Label three times, do not
        // change the any/all/none outcomes.
        assertTrue(AccessibleHelp.isAnnotationPresent(id, Label.class));
        assertTrue(AccessibleHelp.nonAnnotationPresent(other, Label.class));
        assertTrue(AccessibleHelp.isAnyAnnotationPresent(other, Label.class, Id.class));
        assertTrue(AccessibleHelp.nonAllAnnotationPresent(other, Label.class, Id.class));
        assertTrue(AccessibleHelp.isAllAnnotationPresent(id, Label.class, Id.class, Id.class));
        assertTrue(AccessibleHelp.nonAnyAnnotationPresent(other, Label.class, Label.class, Label.class));
        Tagged tagged = new Tagged();
        // Without a filter, the first Id-annotated field in declaration order is read, which is id
        // with value 1. Filtering on the annotation's value selects other, which holds 2.
        assertEquals(1L, (long) AccessibleHelp.getFieldByAnnotation(tagged, Id.class));
        assertEquals(2L, (long) AccessibleHelp.getFieldByAnnotation(tagged, Id.class, a -> a.value().equals("other")));
        // Writes go through the same lookup: the Id value "other" sets other to 5, and Label sets
        // id to 4.
        AccessibleHelp.setFieldByAnnotation(tagged, Id.class, a -> a.value().equals("other"), 5L);
        AccessibleHelp.setFieldByAnnotation(tagged, Label.class, 4L);
        assertEquals(List.of(4L, 5L), List.of(tagged.id, tagged.other));
        // The field predicate matches name, the only String field, so it becomes "m"; a predicate
        // matching nothing reads null.
        AccessibleHelp.setField(tagged, f -> f.getType() == String.class, "m");
        assertEquals("m", AccessibleHelp.getField(tagged, f -> f.getName().equals("name")));
        assertNull(AccessibleHelp.getField(tagged, f -> false));
    }
}
