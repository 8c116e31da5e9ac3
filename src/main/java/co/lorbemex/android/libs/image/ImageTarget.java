/*
 * Callback pair through which a finished load hands back its decoded bitmap or reports that it
 * failed.
 */
package co.lorbemex.android.libs.image;

import android.graphics.Bitmap;

public interface ImageTarget {
  void onSuccess(Bitmap bitmap);

  void onError();
}
