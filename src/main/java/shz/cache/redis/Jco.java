/*
 * Cache operation constants; GET is RedisCacheable's default operate value.
 */
package shz.cache.redis;

import shz.cache.CacheOperate;

//redis缓存操作
public enum Jco implements CacheOperate {
    GET, HGET, LRANGE, SMEMBERS, DEL, HDEL
}
