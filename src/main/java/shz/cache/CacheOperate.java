package shz.cache;

//缓存参数携带的操作
public interface CacheOperate {
}
