/*
 * Base for caches that hold values through soft or weak references; getReference is where refType
 * picks the reference kind and queue, if present, is attached.
 */
package shz.cache;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

//以软引用或弱引用持有值的本地缓存
public abstract class LocalCache<K, V> implements Cache<K, V> {

    protected final RefType refType;
    protected final ReferenceQueue<? super V> queue;

    protected LocalCache(final RefType refType, final ReferenceQueue<? super V> queue) {
        this.refType = refType;
        this.queue = queue;
    }

    //按引用类型生成引用, 有队列时注册到队列
    protected Reference<V> getReference(final V val) {
        // Only WEAK gives a WeakReference; SOFT, and a null refType, give a SoftReference.
        if (refType == RefType.WEAK) return queue == null ? new WeakReference<>(val) : new WeakReference<>(val, queue);
        return queue == null ? new SoftReference<>(val) : new SoftReference<>(val, queue);
    }
}
