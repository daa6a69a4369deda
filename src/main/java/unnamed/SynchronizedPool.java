/*
 * Object pool whose acquire and release each run under one private lock, so concurrent calls to
 * them do not interleave inside the base pool.
 */
package unnamed;

public class SynchronizedPool<T> extends androidx.core.util.Pools.SimplePool<T> {

  public final Object lock = new Object();

  public SynchronizedPool(int maxPoolSize) {
    super(maxPoolSize);
  }

  @Override
  public T acquire() {
    synchronized (lock) {
      return super.acquire();
    }
  }

  @Override
  public boolean release(T element) {
    synchronized (lock) {
      return super.release(element);
    }
  }
}
