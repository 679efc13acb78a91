/*
 * Mutable parameter holder passed through the CacheManager hooks: operate and key are fixed, while
 * time, unit, timeout and nullKey are set by chainable setters that return this.
 */
package shz.cache;

import java.util.concurrent.TimeUnit;

//缓存参数
public class CacheParam {

    //动作
    protected final CacheOperate operate;
    //key
    protected final String key;
    //缓存时间
    protected long time;
    //时间单位
    protected TimeUnit unit;
    //超时时间
    protected long timeout;
    //空值key
    protected String nullKey;

    /**
     * unit is also the unit of timeout, since CacheManager waits timeout in unit.
     */
    public CacheParam(final CacheOperate operate, final String key, final long time, final TimeUnit unit, final long timeout) {
        this.operate = operate;
        this.key = key;
        this.time = time;
        this.unit = unit;
        this.timeout = timeout;
    }

    public static CacheParam of(final CacheOperate operate, final String key) {
        // Defaults: time 0, milliseconds, and timeout 86,400,000 (one day in ms); switching unit
        // to SECONDS without resetting timeout makes that wait 86,400,000 seconds.
        return new CacheParam(operate, key, 0L, TimeUnit.MILLISECONDS, TimeUnit.DAYS.toMillis(1L));
    }

    public final CacheParam time(final long time) {
        this.time = time;
        return this;
    }

    public final CacheParam unit(final TimeUnit unit) {
        this.unit = unit;
        return this;
    }

    public final CacheParam timeout(final long timeout) {
        this.timeout = timeout;
        return this;
    }

    public final CacheParam nullKey(final String nullKey) {
        // CacheManager.execute sets this from getNullKey on select operations before any null
        // check.
        this.nullKey = nullKey;
        return this;
    }

    public final CacheOperate operate() {
        return operate;
    }

    public final String key() {
        return key;
    }

    public final long time() {
        return time;
    }

    public final TimeUnit unit() {
        return unit;
    }

    public final long timeout() {
        return timeout;
    }

    public final String nullKey() {
        return nullKey;
    }

    @Override
    public String toString() {
        return "CacheParam{" +
                "operate=" + operate +
                ", key='" + key + '\'' +
                ", time=" + time +
                ", unit=" + unit +
                ", timeout=" + timeout +
                ", nullKey='" + nullKey + '\'' +
                '}';
    }

}
