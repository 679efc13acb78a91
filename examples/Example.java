/*
 * Prints what several library helpers return for literal input made in main: a success response,
 * an LRU cache check, a parsed date-time, Properties mapped onto Db, and a regex match.
 */
import java.util.Properties;

import shz.PropHelp;
import shz.RegexHelp;
import shz.Response;
import shz.TimeHelp;
import shz.cache.LruCache;

// A few of the library's jobs on input made here; run as the README says.
public class Example {

    public static class Db {
        String url;
        int port;
    }

    public static void main(String[] args) {
        System.out.println(Response.ok("payload"));

        LruCache<String, Integer> cache = new LruCache<>(2);
        cache.put("a", 1);
        cache.put("b", 2);
        // The get of a between the puts is what the next line checks: after c enters a cache built
        // with 2, it prints whether a is still held and b is gone.
        cache.get("a");
        cache.put("c", 3);
        System.out.println("lru keeps a: " + cache.containsKey("a") + ", evicts b: " + !cache.containsKey("b"));

        System.out.println(TimeHelp.toLdt("2024/02/18 9:05"));

        Properties prop = new Properties();
        prop.setProperty("url", "jdbc:h2:mem:x");
        prop.setProperty("port", "9092");
        Db db = PropHelp.toObject(Db.class, prop);
        System.out.println(db.url + " " + db.port);

        System.out.println(RegexHelp.find("order 2024-02-18 paid", "\\d{4}-\\d{2}-\\d{2}"));
    }
}
