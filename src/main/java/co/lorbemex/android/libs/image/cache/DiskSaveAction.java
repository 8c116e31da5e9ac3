/*
 * Cache action that writes the decoded bitmap to the app cache directory. It names the file from
 * the key and the format chosen by the URL's extension, which is the file a disk-cache source can
 * find later.
 */
package co.lorbemex.android.libs.image.cache;

import android.content.Context;
import android.graphics.Bitmap;

import co.lorbemex.android.libs.image.ImageUtils;

import java.io.File;

public final class DiskSaveAction implements CacheAction {

  private Context context;
  private String url;
  private String key;

  public DiskSaveAction(Context context, String url, String key) {
    this.context = context;
    this.url = url;
    this.key = key;
  }

  @Override public boolean apply(Bitmap bitmap) {
    Bitmap.CompressFormat format = ImageUtils.getCompressFormat(url);
    File cache = ImageUtils.buildCacheFile(context.getCacheDir(), key, format);

    // An existing file is kept rather than overwritten, and false is returned.
    if (!cache.exists()) {
      return ImageUtils.saveBitmap(bitmap, cache, format);
    }

    return false;
  }

}
