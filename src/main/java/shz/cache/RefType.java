/*
 * Selects what LocalCache.getReference wraps values in: WeakReference or SoftReference.
 */
package shz.cache;

//本地缓存值的引用类型
public enum RefType {
    SOFT, WEAK
}
