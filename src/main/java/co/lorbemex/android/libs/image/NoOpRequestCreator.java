/*
 * Request builder returned when no Context is available. Every builder call returns itself, and
 * both into methods do nothing, so a chained call finishes without loading or touching the view.
 */
package co.lorbemex.android.libs.image;

import android.net.Uri;
import android.widget.ImageView;

import co.lorbemex.android.libs.image.request.RequestBuilder;

public final class NoOpRequestCreator extends RequestCreator {

  /**
   * This uses the constructor that leaves context and resources null; none of these overrides
   * reads them.
   */
  public NoOpRequestCreator() {
    super();
  }

  @Override public RequestBuilder disableDiskSave() {
    return this;
  }

  @Override public RequestBuilder placeholder(int resourceId) {
    return this;
  }

  @Override public RequestBuilder resize(int width, int height) {
    return this;
  }

  @Override public RequestBuilder load(Uri uri) {
    return this;
  }

  @Override public RequestBuilder load(String url) {
    return this;
  }

  @Override public void into(ImageView imageView) {
    // NoOp
  }

  @Override public void into(ImageTarget target) {
    // NoOp
  }

}
