/*
 * Cache action that drops its key from the shared memory cache and ignores the bitmap it receives.
 */
package co.lorbemex.android.libs.image.cache;

import android.graphics.Bitmap;

public final class MemoryEvictAction implements CacheAction {

  private String key;

  public MemoryEvictAction(String key) {
    this.key = key;
  }

  /**
   * Returns true even when nothing was cached under the key.
   */
  @Override public boolean apply(Bitmap bitmap) {
    MemoryCacheAction.remove(key);
    return true;
  }
}
