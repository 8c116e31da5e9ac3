/*
 * Step run on a decoded bitmap after a load, returning whether it took effect.
 */
package co.lorbemex.android.libs.image.cache;

import android.graphics.Bitmap;

public interface CacheAction {

  boolean apply(Bitmap bitmap);

}
