/*
 * Adapts Redis caching to CacheManager: it classifies operations as reads or deletes, builds the
 * null-marker key, and turns a RedisCacheable method call into a RedisCacheParam.
 */
package shz.cache.redis;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import shz.PRException;
import shz.cache.Cache;
import shz.cache.CacheKey;
import shz.cache.CacheManager;
import shz.cache.CacheOperate;
import shz.cache.CacheParam;
import shz.msg.ServerFailure;

public abstract class RedisCache extends CacheManager {

    @Override
    protected boolean isSelect(CacheOperate operate) {
        // Reads (GET, HGET, LRANGE, SMEMBERS) give true and deletes give false; any other Jco
        // value throws, and an operate that is not a Jco fails the cast.
        return switch ((Jco) operate) {
            case GET, HGET, LRANGE, SMEMBERS -> true;
            case DEL, HDEL -> false;
            default -> throw PRException.of(ServerFailure.UnsupportedOperationException);
        };
    }

    @Override
    protected final String getNullKey(CacheParam param) {
        // e.g. key "user:1" with hashKey "name" gives "user:1:name"; a null hashKey becomes the
        // text "null".
        return param.key() + ':' + ((RedisCacheParam) param).hashKey;
    }

    @Override
    protected final CacheParam cacheParam(Method method, Object[] args) {
        final RedisCacheable cacheable = method.getAnnotation(RedisCacheable.class);
        // Methods without RedisCacheable get no parameter.
        if(cacheable == null) return null;
        final Parameter[] parameters = method.getParameters();
        final String key = Cache.generateKey(cacheable.key(), args, parameters, CacheKey.class, CacheKey::keys);
        // The hash key uses an empty prefix and only the arguments marked HashKey.
        return new RedisCacheParam(cacheable.operate(), key, cacheable.time(), cacheable.unit(), cacheable.timeout(), cacheable.db(),
                cacheable.regexes(), Cache.generateKey("", args, parameters, HashKey.class, HashKey::keys));
    }
}
