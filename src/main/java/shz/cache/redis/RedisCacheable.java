/*
 * Runtime-retained method annotation whose members describe a cached call: key, operation, cache
 * time and unit, timeout, db and regexes.
 */
package shz.cache.redis;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * @see RedisCache
 * @see RedisCacheParam
 * redis缓存方法
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RedisCacheable {

    String key() default "";

    Jco operate() default Jco.GET;

    //缓存时间
    long time() default 0L;

    TimeUnit unit() default TimeUnit.MILLISECONDS;

    //超时时间(毫秒)
    long timeout() default 1000 * 3600 * 24;

    int db() default -1;

    String[] regexes() default {};
}
