/*
 * Carries the Redis-specific settings of a cache call (database index, key patterns and hash key)
 * on top of the operation, key and timing fields of CacheParam. The constructor sets them, and
 * chaining setters can change them afterwards on the same instance.
 */
package shz.cache.redis;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import shz.cache.CacheParam;

/**
 * @see RedisCache
 * @see RedisCacheable
 */
public class RedisCacheParam extends CacheParam {
    protected int db;
    protected String[] regexes;
    protected String hashKey;

    public RedisCacheParam(Jco operate, String key, long time, TimeUnit unit, long timeout, int db, String[] regexes, String hashKey) {
        super(operate, key, time, unit, timeout);
        this.db = db;
        this.regexes = regexes;
        this.hashKey = hashKey;
    }

    public static RedisCacheParam of(Jco operate, String key) {
        // Defaults are time 0 in milliseconds, timeout 1000 * 3600 * 24 = 86,400,000, db -1, and
        // no regexes or hash key.
        return new RedisCacheParam(operate, key, 0L, TimeUnit.MILLISECONDS, 1000 * 3600 * 24, -1, null, null);
    }

    /**
     * Setters change this instance and return it, so calls chain, e.g. RedisCacheParam.of(op,
     * k).db(2).hashKey("h").
     */
    public final RedisCacheParam db(int db) {
        this.db = db;
        return this;
    }

    public final RedisCacheParam regexes(String[] regexes) {
        this.regexes = regexes;
        return this;
    }

    public final RedisCacheParam hashKey(String hashKey) {
        this.hashKey = hashKey;
        return this;
    }

    public final int db() {
        return db;
    }

    public final String[] regexes() {
        // Returns the stored array itself, so a caller's changes to it show in this parameter.
        return regexes;
    }

    public final String hashKey() {
        return hashKey;
    }

    @Override
    public String toString() {
        // Also prints the nullKey field inherited from CacheParam.
        return "RedisCacheParam{" +
                "db=" + db +
                ", regexes=" + Arrays.toString(regexes) +
                ", hashKey='" + hashKey + '\'' +
                ", operate=" + operate +
                ", key='" + key + '\'' +
                ", time=" + time +
                ", unit=" + unit +
                ", timeout=" + timeout +
                ", nullKey='" + nullKey + '\'' +
                '}';
    }
}
