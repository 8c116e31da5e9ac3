/*
 * Cache action that ignores the bitmap and deletes the disk file for its key. It rebuilds the same
 * name DiskSaveAction uses, so it removes what an earlier save wrote.
 */
package co.lorbemex.android.libs.image.cache;

import android.content.Context;
import android.graphics.Bitmap;

import co.lorbemex.android.libs.image.ImageUtils;

import java.io.File;

public final class DiskDeleteAction implements CacheAction {

  private Context context;
  private String url;
  private String key;

  public DiskDeleteAction(Context context, String url, String key) {
    this.context = context;
    this.url = url;
    this.key = key;
  }

  /**
   * Returns false when no file exists or the delete fails.
   */
  @Override public boolean apply(Bitmap bitmap) {
    Bitmap.CompressFormat format = ImageUtils.getCompressFormat(url);
    File cache = ImageUtils.buildCacheFile(context.getCacheDir(), key, format);
    if (cache.exists()) {
      return cache.delete();
    }
    return false;
  }

}
