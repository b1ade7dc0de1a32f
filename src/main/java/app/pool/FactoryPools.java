package app.pool;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import androidx.core.util.Pools.Pool;
import androidx.core.util.Pools.SynchronizedPool;

/**
 * 对象池工具类，管理{@link Poolable}对象的分配和回收。
 *
 * <p>示例用法：
 * <pre>{@code
 * Pool<MyObject> pool = FactoryPools.createPool(20, new Factory<MyObject>() {
 *     public MyObject create() { return new MyObject(); }
 * });
 *
 * MyObject obj = pool.acquire();
 * obj.doWork();
 * pool.release(obj);
 * }</pre>
 * </p>
 */
public final class FactoryPools {
    /**
     * Shared across all element types; it keeps no state, so one instance can serve every pool
     * through the unchecked cast in getNoopResetter.
     */
    private static final Resetter<Object> noopResetter = new Resetter<Object>() {
        @Override public void reset(Object object) {
            // 不做任何操作
        }
    };



    /**
     * 使用空操作的重置器包装一个池。
     *
     * @param pool    底层池实例
     * @param factory 对象工厂
     * @param <T>     池中对象类型（必须实现{@link Poolable}）
     * @return 包装后的资源对象池
     */
    private static <T extends Poolable> Pool<T> wrapPool(Pool<T> pool, Factory<T> factory) {
        // Poolable objects get no per-type reset here; only their recycled flag is toggled by
        // ResettingPool on acquire and release.
        return newResettingPool(pool, factory, FactoryPools.<T>getNoopResetter());
    }

    /**
     * 创建一个池，每次归还资源时自动重置其状态。
     *
     * @param pool    底层池
     * @param factory 对象工厂
     * @param resetter 对象重置逻辑
     * @param <T>     池中对象类型
     * @return 重置型资源对象池
     */
    private static <T> Pool<T> newResettingPool(Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
        return new ResettingPool<>(pool, factory, resetter);
    }

    /**
     * The cast is sound because the no-op resetter never touches its argument, so the erased type
     * parameter cannot be violated.
     */
    @SuppressWarnings("unchecked")
    private static <T> Resetter<T> getNoopResetter() {
        return (Resetter<T>) noopResetter;
    }

    /**
     * 创建一个资源池（{@link Poolable}）。
     *
     * @param maxSize 最大池大小
     * @param factory 用于创建对象的工厂
     * @param <T>     池中对象类型，必须实现 {@link Poolable}
     * @return 对象池实例
     */
    public static <T extends Poolable> Pool<T> createPool(int maxSize, Factory<T> factory) {
        // maxSize bounds how many released objects SynchronizedPool keeps; acquire still creates new
        // ones through the factory when the pool is empty.
        return wrapPool(new SynchronizedPool<T>(maxSize), factory);
    }

    /**
     * 创建默认大小（20）的 List 池。
     *
     * @param <T> List 中元素类型
     * @return List 类型资源池
     */
    public static <T> Pool<List<T>> createDefaultListPool() {
        return createListPool(20);
    }

    /**
     * 创建 List 类型资源池，归还前会自动调用 {@link List#clear()} 重置。
     *
     * @param size 池的最大大小
     * @param <T>  列表中元素类型
     * @return List 类型资源池
     */
    public static <T> Pool<List<T>> createListPool(int size) {
        Factory<List<T>> listFactory = new Factory<List<T>>() {
            @Override public List<T> create() {
              return new ArrayList<>();
            }
        };
        Resetter<List<T>> listResetter = new Resetter<List<T>>() {
            @Override public void reset(List<T> list) {
                list.clear();
            }
        };
        // Lists are cleared on release, so an acquired list is always empty, but the caller must
        // not keep using a list after releasing it.
        return newResettingPool(new SynchronizedPool<List<T>>(size), listFactory, listResetter);
    }

    /**
     * 具备重置功能的对象池包装器。
     *
     * @param <T> 池中对象类型
     */
    private static final class ResettingPool<T> implements Pool<T> {
        private final Pool<T> delegate;
        private final Factory<T> factory;
        private final Resetter<T> resetter;

        ResettingPool(Pool<T> delegate, Factory<T> factory, Resetter<T> resetter) {
            this.delegate = delegate;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public boolean release(T instance) {
            // The recycled flag is set before reset and release, so a Poolable that is reused
            // after release can be caught by its StateVerifier.
            if (instance instanceof Poolable) {
            ((Poolable) instance).getStateVerifier().setRecycled(true);
            }
            resetter.reset(instance);
            // The return value is the delegate's result; when the delegate is full the instance is
            // reset but not kept.
            return delegate.release(instance);
        }

        @Override
        public T acquire() {
            T result = delegate.acquire();
            // A null from the delegate means the pool holds nothing, so a fresh object is built;
            // the factory must not return null, or getClass below throws.
            if (result == null) {
              result = factory.create();
              if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                Log.v("FactoryPools", "Created new " + result.getClass());
              }
            }
            // Cleared on every acquire, whether the object came from the pool or the factory.
            if (result instanceof Poolable) {
            ((Poolable) result).getStateVerifier().setRecycled(false);
            }
            return result;
        }
    }

    /**
     * 需要被池管理的对象应实现的接口。
     */
    public interface Poolable {
        StateVerifier getStateVerifier();
    }

    /**
     * 对象重置接口，用于在归还池之前重置其状态。
     *
     * @param <T> 被重置的对象类型
     */
    public interface Resetter<T> {
        void reset(T object);
    }

    /**
     * 用于创建池中对象的工厂。
     *
     * @param <T> 对象类型
     */
    public interface Factory<T> {
        T create();

    }

}
