/*
 * Holder that RequestCreator fills and RequestDispatcher consumes: a cache key, file sources to
 * try in order, a resize decoder, cache actions to run on the decoded bitmap, and the target that
 * receives the result.
 */
package co.lorbemex.android.libs.image;

import co.lorbemex.android.libs.image.cache.CacheAction;
import co.lorbemex.android.libs.image.source.FileSource;
import co.lorbemex.android.libs.image.decode.ResizeTransformation;

import java.util.ArrayList;

final class LoadRequest {

  String key;

  /**
   * The dispatcher tries these in list order and uses the first file that is not null.
   */
  ArrayList<FileSource> sources;
  /**
   * These run in list order after a successful decode, before the target is called.
   */
  ArrayList<CacheAction> cacheActions;

  ResizeTransformation resizeTransform;

  ImageTarget target;

  LoadRequest() {
    this.sources = new ArrayList<>();
    this.cacheActions = new ArrayList<>();
  }

  final LoadRequest addCacheAction(CacheAction action) {
    cacheActions.add(action);
    return this;
  }

  final LoadRequest addSource(FileSource source) {
    sources.add(source);
    return this;
  }

}
