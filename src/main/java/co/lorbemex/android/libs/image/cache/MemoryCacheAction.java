/*
 * In-memory bitmap cache shared by every request, sized to an eighth of the maximum heap. Static
 * get and remove let the creator, the dispatcher and the evict action read or drop entries by key.
 * Instances store a bitmap under their key when run as a cache action. A read-write lock guards
 * every access.
 */
package co.lorbemex.android.libs.image.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class MemoryCacheAction implements CacheAction {

  private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
  private static final LruCache<String, Bitmap> memoryCache;

  static {
    // Sizes are counted in kilobytes: a 256 MB heap gives 262144 KB, so the budget is 32768 KB.
    final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    final int cacheSize = maxMemory / 8;
    memoryCache = new LruCache<String, Bitmap>(cacheSize) {
      @Override
      protected int sizeOf(String key, Bitmap bitmap) {
        // This uses the same kilobyte unit as the budget, so a bitmap under 1 KB counts as zero.
        return bitmap.getByteCount() / 1024;
      }
    };
  }

  private String key;

  public MemoryCacheAction(String key) {
    this.key = key;
  }

  public static Bitmap get(String key) {
    lock.readLock().lock();
    try {
      return memoryCache.get(key);
    } finally {
      lock.readLock().unlock();
    }
  }

  public static Bitmap remove(String key) {
    lock.writeLock().lock();
    try {
      return memoryCache.remove(key);
    } finally {
      lock.writeLock().unlock();
    }
  }

  /**
   * A bitmap already stored under the key is replaced; the cache evicts least-recently-used
   * entries when the budget is exceeded.
   */
  @Override public boolean apply(Bitmap bitmap) {
    lock.writeLock().lock();
    try {
      memoryCache.put(key, bitmap);
    } finally {
      lock.writeLock().unlock();
    }
    return true;
  }
}
