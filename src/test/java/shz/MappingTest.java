/*
 * Checks that PropHelp and ToObject convert between property text, string maps and plain objects.
 * The small nested classes are the conversion targets. Dotted keys such as db.pool.size walk into
 * nested fields, numeric segments such as hosts.0 or items.1.sku build collection elements, and
 * every value is parsed to the declared type of its field. ToObject.parse is run against a table
 * of inputs and target types. merge is checked to fold objects with equal ids, and their children
 * with equal keys, into one. No test shares state with another.
 */
package shz;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import shz.constant.NullConstant;
import shz.enums.IEnum;
import shz.scan.Grade;

// PropHelp and ToObject between properties, maps and objects
class MappingTest {

    /**
     * Third level of a dotted key: db.pool.size ends up in size.
     */
    static class Pool {
        int size;
    }

    /**
     * Bean reached through the db. prefix; fieldClassMap reports each of its leaf fields against
     * the class that declares it.
     */
    static class Db {
        String url;
        int port;
        Pool pool;
    }

    /**
     * Gathers the field kinds toObject must parse from text: int, boolean flag, decimal, local
     * date-time, a JDK enum, one IEnum type read three ways, and a nested bean.
     */
    static class Conf {
        int count;
        boolean on;
        BigDecimal price;
        LocalDateTime at;
        TimeUnit unit;
        /**
         * Three fields of one enum type let one test show lookup by constant name ("high"), by
         * code ("1" gives LOW) and by value ("high" gives HIGH).
         */
        Grade byName, byCode, byValue;
        Db db;
    }

    @Test
    void getPropDropsBlankValuesAndCloses() {
        // A one-element array lets the anonymous subclass record the call, because a local boolean
        // cannot be assigned from inside it.
        boolean[] closed = {false};
        // b holds only spaces and c has an inner space; getProp is expected to drop b and keep c
        // unchanged.
        ByteArrayInputStream is = new ByteArrayInputStream("a=1\nb=  \nc=x y\n".getBytes(StandardCharsets.ISO_8859_1)) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        Properties prop = PropHelp.getProp(is);
        // Copying into a HashMap compares only the loaded entries, so the Properties type itself
        // plays no part in the equality.
        assertEquals(Map.of("a", "1", "c", "x y"), new HashMap<>(prop));
        // getProp closes the stream that the caller opened and passed in.
        assertTrue(closed[0]);
    }

    @Test
    void toObjectParsesValuesAndNestedBeans() {
        Properties prop = new Properties();
        // "on" is "1", which must become true, and "at" uses a date and a time separated by a
        // space.
        Map.of("count", "3", "on", "1", "price", "9.50", "at", "2024-02-18 09:05:00", "unit", "SECONDS",
                "byName", "high", "byCode", "1", "byValue", "high", "db.url", "jdbc:x", "db.port", "5432").forEach(prop::setProperty);
        // Map.of takes at most ten key/value pairs, and the line above uses all ten, so the
        // three-level key is set separately.
        prop.setProperty("db.pool.size", "8");
        // toObject also creates the Db and Pool that the dotted keys need, since the assertions
        // read conf.db.pool.size without any null check.
        Conf conf = PropHelp.toObject(Conf.class, prop);
        assertEquals(List.of(3, true, new BigDecimal("9.50"), LocalDateTime.of(2024, 2, 18, 9, 5), TimeUnit.SECONDS),
                List.of(conf.count, conf.on, conf.price, conf.at, conf.unit));
        // byCode "1" resolves through the enum code to LOW, while byName and byValue both resolve
        // "high" to HIGH.
        assertEquals(List.of(Grade.HIGH, Grade.LOW, Grade.HIGH), List.of(conf.byName, conf.byCode, conf.byValue));
        assertEquals(List.of("jdbc:x", 5432, 8), List.of(conf.db.url, conf.db.port, conf.db.pool.size));

        Conf given = new Conf();
        // The instance overload fills the given object and returns that same object; "0" parses to
        // false.
        assertSame(given, PropHelp.toObject(given, Map.of("on", "0", "count", "4")));
        assertEquals(List.of(false, 4), List.of(given.on, given.count));
        // toObjects turns each map, in order, into a new Db, so index 0 gets port 1 and index 1
        // gets port 2.
        List<Db> dbs = PropHelp.toObjects(Db.class, List.of(Map.of("port", "1"), Map.of("port", "2")));
        assertEquals(List.of(1, 2), List.of(dbs.get(0).port, dbs.get(1).port));
    }

    /**
     * Container fields whose elements come from keys with their own suffix: hosts.N for a list,
     * ports.N for a set, props.K for a map and items.N.field for beans.
     */
    static class Cfg {
        String name;
        int port;
        List<String> hosts;
        Set<Integer> ports;
        Map<String, String> props;
        List<Item> items;
    }

    @Test
    void toObjectFillsListsSetsAndMapsFromTheirOwnKeys() {
        assertEquals("n", PropHelp.toObject(Cfg.class, Map.of("name", "n")).name);
        Cfg hosts = PropHelp.toObject(Cfg.class, Map.of("name", "n", "hosts.0", "h1", "hosts.1", "h2"));
        // Compared as a set, because the order of the list is not asserted.
        assertEquals(Set.of("h1", "h2"), Set.copyOf(hosts.hosts));
        // The Set<Integer> element type makes "80" and "443" parse to Integer.
        assertEquals(Set.of(80, 443), PropHelp.toObject(Cfg.class, Map.of("name", "n", "ports.0", "80", "ports.1", "443")).ports);
        // An unparsable int leaves port at its default 0 instead of failing, and the unknown key
        // other is ignored.
        assertEquals(0, PropHelp.toObject(Cfg.class, Map.of("port", "abc", "other", "30")).port);
        Cfg props = PropHelp.toObject(Cfg.class, Map.of("name", "n", "props.a", "1", "props.b", "2"));
        // For a map field, the text after props. becomes the entry key.
        assertEquals(Map.of("a", "1", "b", "2"), props.props);
        // Round trip: fieldValueMap flattens props back to props.a and props.b, and toObject reads
        // those keys into an equal map.
        assertEquals(props.props, PropHelp.toObject(Cfg.class, PropHelp.fieldValueMap(props)).props);
        // one bean for each element prefix
        List<Item> items = PropHelp.toObject(Cfg.class, Map.of("items.0.sku", "b", "items.0.qty", "3", "items.1.sku", "c")).items;
        // items.1 supplies only sku, so its qty keeps Item's initial 2 and gives "c2"; items.0
        // gives "b3". The result is sorted because element order is not asserted.
        assertEquals(List.of("b3", "c2"), items.stream().map(i -> i.sku + i.qty).sorted().collect(Collectors.toList()));
    }

    /**
     * A self-referencing type; fieldClassMap lists only name, so the parent field adds no entry.
     */
    static class Node {
        String name;
        Node parent;
    }

    @Test
    void fieldClassMap() {
        // Keys are dotted paths to leaf fields, and each value is the class declaring that leaf,
        // so pool.size maps to Pool, not Db.
        assertEquals(Map.of("url", Db.class, "port", Db.class, "pool.size", Pool.class), PropHelp.fieldClassMap(Db.class));
        assertEquals(Map.of("name", Node.class), PropHelp.fieldClassMap(Node.class));
    }

    /**
     * The initial values sku "a" and qty 2 are what later tests expect when a source leaves a
     * field out.
     */
    static class Item {
        String sku = "a";
        int qty = 2;
    }

    /**
     * Holds one field of each shape that fieldValueMap flattens differently, plus a null field.
     */
    static class Cart {
        String owner = "ann";
        List<String> tags = List.of("y", "x");
        String[] codes = {"2", "1"};
        Map<String, Object> extra = Map.of("k", 1, "deep", Map.of("z", true));
        Item item = new Item();
        List<Item> items = List.of(new Item());
        String none;
    }

    @Test
    void fieldValueMap() {
        // Lists and arrays become sorted bracket text ("[x,y]" from y, x). Map entries and nested
        // beans become dotted keys down to their leaves. A list of beans becomes bracket text with
        // its keys sorted. The null field none gets no entry.
        assertEquals(Map.of("owner", "ann", "tags", "[x,y]", "codes", "[1,2]", "extra.k", "1", "extra.deep.z", "true",
                "item.sku", "a", "item.qty", "2", "items", "[[qty:2,sku:a]]"), PropHelp.fieldValueMap(new Cart()));
        // The predicate keeps only the fields it accepts.
        assertEquals(Map.of("owner", "ann"), PropHelp.fieldValueMap(new Cart(), f -> f.getName().equals("owner")));
        // A boxed number or a String yields an empty map, so no fields of such types are
        // flattened.
        assertEquals(Map.of(), PropHelp.fieldValueMap(5));
        assertEquals(Map.of(), PropHelp.fieldValueMap("text"));
        // The third argument is a key prefix joined with a dot, and a null filter keeps every
        // field.
        assertEquals(Map.of("p.sku", "a", "p.qty", "2"), PropHelp.fieldValueMap(new Item(), null, "p"));
    }

    // an IEnum whose code and value are not strings
    enum Level implements IEnum<Integer, Integer> {
        /**
         * Code 1 and value 10 let parse be checked finding ONE from either "1" or "10".
         */
        ONE;

        @Override
        public Integer getCode() {
            return 1;
        }

        @Override
        public Integer getValue() {
            return 10;
        }
    }

    @Test
    void parseAndCast() {
        // Each row holds input, target type and expected result. "xy" gives its first char,
        // "seconds" matches TimeUnit ignoring case, "9:05" is accepted unpadded, and the last
        // three rows show that a failed parse yields null.
        Object[][] cases = {
                {"s", String.class, "s"}, {"1", Boolean.class, true}, {"false", boolean.class, false}, {"7", Byte.class, (byte) 7},
                {"7", byte.class, (byte) 7}, {"xy", char.class, 'x'}, {"7", Short.class, (short) 7}, {"7", short.class, (short) 7},
                {"7", Integer.class, 7}, {"7", int.class, 7}, {"7", Long.class, 7L}, {"7", long.class, 7L}, {"1.5", Double.class, 1.5},
                {"1.5", float.class, 1.5f}, {"12345678901234567890", BigInteger.class, new BigInteger("12345678901234567890")},
                {"1.50", BigDecimal.class, new BigDecimal("1.50")}, {"2024-02-18", LocalDate.class, LocalDate.of(2024, 2, 18)},
                {"9:05", LocalTime.class, LocalTime.of(9, 5)}, {"seconds", TimeUnit.class, TimeUnit.SECONDS}, {"2", Grade.class, Grade.HIGH},
                {"1", Level.class, Level.ONE}, {"10", Level.class, Level.ONE},
                {"x", int.class, null}, {"abc", LocalDateTime.class, null}, {"nope", TimeUnit.class, null}};
        // The message joins input and type, so a failure names its row.
        for (Object[] c : cases) assertEquals(c[2], ToObject.parse(c[0], (Class<?>) c[1]), c[0] + " " + c[1]);
        // A local date-time string read as Instant must equal TimeHelp's own conversion of the
        // same local time.
        Instant instant = (Instant) ToObject.parse("2024-02-18 00:00:00", Instant.class);
        assertEquals(TimeHelp.toInstant(LocalDateTime.of(2024, 2, 18, 0, 0)), instant);
        assertEquals(Date.from(instant), ToObject.parse(instant.toEpochMilli(), Date.class));
        // The compact "20240218" must give the same ZonedDateTime as midnight of that day through
        // TimeHelp.
        assertEquals(TimeHelp.toZdt(instant), ToObject.parse("20240218", java.time.ZonedDateTime.class));
        // A null input gives null, even for a primitive target.
        assertNull(ToObject.parse(null, int.class));
        // For a bean type it cannot build, parse returns the NullConstant.OBJECT marker instead of
        // null, while cast on the next line turns the same case into null.
        assertSame(NullConstant.OBJECT, ToObject.parse("x", Item.class));
        assertNull(ToObject.cast("x", Item.class));
        // cast parses strings, and a value already of the target type comes back as the same
        // object.
        assertEquals(5, (int) ToObject.cast("5", Integer.class));
        Item item = new Item();
        assertSame(item, ToObject.cast(item, Item.class));
    }

    @Test
    void fromMapAndFieldMap() {
        Item item = ToObject.fromMap(Item.class, Map.of("sku", "b", "qty", "3"));
        assertEquals(List.of("b", 3), List.of(item.sku, item.qty));
        Item given = new Item();
        // Values may already be typed (Integer 9); sku keeps its initial "a".
        assertSame(given, ToObject.fromMap(given, Map.of("qty", 9)));
        assertEquals(List.of("a", 9), List.of(given.sku, given.qty));
        // "x" does not parse, so the second item keeps qty 2.
        List<Item> items = ToObject.fromMaps(Item.class, List.of(Map.of("qty", 1), Map.of("qty", "x")));
        assertEquals(List.of(1, 2), List.of(items.get(0).qty, items.get(1).qty));
        // An empty map yields null, not a default instance.
        assertNull(ToObject.fromMap(Item.class, Map.of()));
        // The TreeMap sorts the keys, because fieldMap's own order is not asserted.
        assertEquals(List.of("qty", "sku"), new ArrayList<>(new java.util.TreeMap<>(ToObject.fieldMap(Item.class)).keySet()));
        assertEquals(List.of("sku"), new ArrayList<>(ToObject.fieldMap(Item.class, k -> k.startsWith("s")).keySet()));
    }

    /**
     * Shares sku and qty with Item and adds owner, which Item lacks.
     */
    static class Source {
        String sku = "c";
        int qty = 5;
        String owner = "bob";
    }

    @Test
    void copyProperty() {
        // Fields are copied by name, and owner has no target field.
        Item fromBean = ToObject.copyProperty(new Source(), Item.class);
        assertEquals(List.of("c", 5), List.of(fromBean.sku, fromBean.qty));
        // The filter sees key names, so only sku is copied and qty stays 2.
        Item onlySku = ToObject.copyProperty(new Source(), new Item(), k -> k.equals("sku"));
        assertEquals(List.of("c", 2), List.of(onlySku.sku, onlySku.qty));
        Map<String, Object> map = new HashMap<>(Map.of("sku", "d", "qty", "6"));
        // A HashMap is needed because Map.of rejects null values; the null owner entry must not
        // break the copy.
        map.put("owner", null);
        Item fromMap = ToObject.copyProperty(map, new Item());
        assertEquals(List.of("d", 6), List.of(fromMap.sku, fromMap.qty));
        // With the class overload and a filter on qty, sku stays at its initial "a".
        Item qtyOnly = ToObject.copyProperty(map, Item.class, k -> k.equals("qty"));
        assertEquals(List.of("a", 6), List.of(qtyOnly.sku, qtyOnly.qty));
        Item untouched = new Item();
        // A null source returns the target unchanged.
        assertSame(untouched, ToObject.copyProperty(null, untouched));
        assertEquals(List.of("a", 2), List.of(untouched.sku, untouched.qty));
    }

    static class Note {
        String text;

        Note(String text) {
            this.text = text;
        }
    }

    static class Line {
        String sku;
        List<Note> notes;

        Line(String sku, String... notes) {
            this.sku = sku;
            this.notes = new ArrayList<>();
            for (String n : notes) this.notes.add(new Note(n));
        }
    }

    /**
     * Order, Line and Note form a three-level graph for merge.
     */
    static class Order {
        int id;
        List<Line> lines = new ArrayList<>();

        Order(int id, Line... lines) {
            this.id = id;
            this.lines.addAll(List.of(lines));
        }
    }

    @Test
    void merge() {
        // id 1 appears three times: with line a (note x), then with lines a (note y) and c, then
        // with a (note x) again.
        List<Order> orders = new ArrayList<>(List.of(new Order(1, new Line("a", "x")), new Order(2, new Line("b")),
                new Order(1, new Line("a", "y"), new Line("c")), new Order(1, new Line("a", "x"))));
        // merge changes the list in place.
        ToObject.merge(orders);
        // Orders with equal ids collapse into the first one, keeping the first-seen order 1, 2.
        assertEquals(List.of(1, 2), orders.stream().map(o -> o.id).toList());
        List<Line> lines = orders.get(0).lines;
        // Lines with the same sku merge as well, so a appears once, followed by c.
        assertEquals(List.of("a", "c"), lines.stream().map(l -> l.sku).toList());
        // The notes of line a are combined, and the repeated x appears once: x, y.
        assertEquals(List.of("x", "y"), lines.get(0).notes.stream().map(n -> n.text).toList());
        // Interleaved ids still merge, so equal items need not be adjacent.
        List<Order> mixed = new ArrayList<>(List.of(new Order(1, new Line("a")), new Order(2, new Line("b")),
                new Order(1, new Line("c")), new Order(2, new Line("d"))));
        ToObject.merge(mixed);
        assertEquals(List.of(List.of("a", "c"), List.of("b", "d")), mixed.stream().map(o -> o.lines.stream().map(l -> l.sku).toList()).toList());
    }
}
