/*
 * Fluent builder that gathers a source, size, placeholder and cache settings, then turns them into
 * one load. On into(), it builds a key from the source and size. A memory hit is delivered at once
 * on the calling thread; otherwise it assembles a LoadRequest that tries the disk cache before the
 * real source, then enqueues it with RequestDispatcher. Results reach the caller's target together
 * with an optional fallback target through MultiTarget.
 */
package co.lorbemex.android.libs.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import co.lorbemex.android.libs.image.cache.CacheAction;
import co.lorbemex.android.libs.image.cache.DiskDeleteAction;
import co.lorbemex.android.libs.image.cache.DiskSaveAction;
import co.lorbemex.android.libs.image.cache.MemoryCacheAction;
import co.lorbemex.android.libs.image.cache.MemoryEvictAction;
import co.lorbemex.android.libs.image.request.RequestBuilder;
import co.lorbemex.android.libs.image.request.RequestTarget;
import co.lorbemex.android.libs.image.source.DiskCacheLoad;
import co.lorbemex.android.libs.image.source.FileSource;
import co.lorbemex.android.libs.image.source.HttpFileSource;
import co.lorbemex.android.libs.image.source.LocalFileSource;
import co.lorbemex.android.libs.image.source.UriFileSource;
import co.lorbemex.android.libs.image.decode.ResizeOptions;
import co.lorbemex.android.libs.image.decode.ResizeTransformation;

/**
 * Helper methods to create actual {@link LoadRequest} via {@link RequestDispatcher}.
 * <p>
 * This class separates the 'creating' DSL of actual loading request from 'building' behaviors.
 * </p>
 */
public class RequestCreator implements RequestBuilder, RequestTarget {

  /**
   * Request context.
   */
  final Context context;
  /**
   * Used only to resolve the placeholder drawable when a load fails.
   */
  final Resources resources;

  private ResizeOptions resizeOptions = new ResizeOptions();

  /**
   * A string source set by load(String); createSource treats text beginning with "http" as remote
   * and anything else as a local path.
   */
  private String source;
  private Uri uri;

  /**
   * Zero means no placeholder, so a failed load leaves the view unchanged.
   */
  int placeholderId;

  /**
   * Called before the caller's target on every result; MultiTarget skips it while it is null.
   */
  private ImageTarget fallbackTarget;

  /**
   * When false, the load evicts this key from memory instead of storing the bitmap.
   */
  private boolean memoryCacheEnabled = true;
  private boolean diskCacheEnabled = true;

  /**
   * Only used by the no-op implementation.
   */
  RequestCreator() {
    this.context = null;
    this.resources = null;
  }

  private RequestCreator(Context context) {
    this.context = context;
    this.resources = context.getResources();
  }

  /**
   * A null context yields the no-op creator, so callers can chain without checking.
   */
  public static RequestTarget create(Context context) {
    if (context == null) {
      return new NoOpRequestCreator();
    }

    return new RequestCreator(context);
  }

  /**
   * A Uri takes precedence over the string source here; if neither was set, source is null and
   * startsWith throws, so load must be called before into.
   */
  private FileSource createSource(String loadKey) {
    if (uri != null) {
      return new UriFileSource(context, uri, loadKey);
    }

    if (source.startsWith("http")) {
      return new HttpFileSource(context, source, loadKey);
    }

    return new LocalFileSource(source);
  }

  /**
   * The identifier is the string source when it is set, otherwise the Uri. A sized key is used
   * only when both dimensions are positive: resize(200, 100) hashes "id_200x100", while
   * resize(200, 0) hashes the identifier alone.
   */
  private String buildKey() {
    int width = resizeOptions.width;
    int height = resizeOptions.height;

    String identifier = source == null ? uri.toString() : source;

    String loadKey;
    if (height > 0 && width > 0) {
      loadKey = ImageUtils.sizedCacheKey(identifier, width, height);
    } else {
      loadKey = ImageUtils.md5(identifier);
    }

    return loadKey;
  }

  private void submit(ImageTarget target) {
    String loadKey = buildKey();

    // This check runs on the caller's thread, so a hit calls the targets synchronously and never
    // reaches the dispatcher.
    Bitmap memoryCached = MemoryCacheAction.get(loadKey);
    if (memoryCached != null) {
      new MultiTarget(fallbackTarget, target).onSuccess(memoryCached);
      return;
    }

    FileSource source = createSource(loadKey);
    CacheAction memoryCacheAction = createMemoryAction(loadKey);
    CacheAction diskCacheAction = createDiskAction(loadKey);

    LoadRequest loadRequest = new LoadRequest();

    loadRequest.key = loadKey;
    // The disk cache comes first, so a file saved earlier under this key is used before the
    // network or a local path.
    loadRequest.addSource(new DiskCacheLoad(context, this.source, loadKey)).addSource(source);
    loadRequest.resizeTransform = new ResizeTransformation(resizeOptions);
    // Memory runs before disk, so the in-memory entry is updated even if writing the file fails.
    loadRequest.addCacheAction(memoryCacheAction).addCacheAction(diskCacheAction);
    loadRequest.target = new MultiTarget(fallbackTarget, target);

    RequestDispatcher.enqueue(loadRequest);
  }

  /**
   * When memory caching is disabled, the action removes any existing entry under the key, so a
   * stale bitmap is not served later.
   */
  private CacheAction createMemoryAction(String loadKey) {
    return memoryCacheEnabled
        ? new MemoryCacheAction(loadKey)
        : new MemoryEvictAction(loadKey);
  }

  /**
   * When disk saving is disabled, the action deletes any file already cached under this key
   * instead of writing one.
   */
  private CacheAction createDiskAction(String loadKey) {
    return diskCacheEnabled
        ? new DiskSaveAction(context, this.source, loadKey)
        : new DiskDeleteAction(context, this.source, loadKey);
  }

  @Override public RequestBuilder disableDiskSave() {
    this.diskCacheEnabled = false;
    return this;
  }

  /**
   * The placeholder is shown only on error, not while the image is loading.
   */
  @Override public RequestBuilder placeholder(int resourceId) {
    this.placeholderId = resourceId;
    return this;
  }

  /**
   * Both values must be positive for the key to include the size.
   */
  @Override public RequestBuilder resize(int width, int height) {
    this.resizeOptions.width = width;
    this.resizeOptions.height = height;
    return this;
  }

  @Override public RequestBuilder load(Uri uri) {
    this.uri = uri;
    return this;
  }

  @Override public RequestBuilder load(String url) {
    this.source = url;
    return this;
  }

  @Override public void into(ImageView imageView) {
    ImageTarget target = new ImageViewTarget(imageView);
    submit(target);
  }

  @Override public void into(ImageTarget target) {
    submit(target);
  }

  /**
   * Reads the enclosing creator's placeholderId and resources when onError runs, not when it is
   * created.
   */
  final class ImageViewTarget implements ImageTarget {

    private ImageView imageView;

    ImageViewTarget(ImageView imageView) {
      this.imageView = imageView;
    }

    @Override public void onError() {
      if (placeholderId != 0) {
        Drawable placeholder = ResourcesCompat.getDrawable(resources, placeholderId, context.getTheme());
        imageView.setImageDrawable(placeholder);
      }
    }

    @Override public void onSuccess(Bitmap bmp) {
      imageView.setImageBitmap(bmp);
    }
  }

  /**
   * Fans each result out to its targets in the order given and skips null entries; submit passes
   * the fallback target first.
   */
  final class MultiTarget implements ImageTarget {

    private ImageTarget[] targets;

    MultiTarget(ImageTarget... targets) {
      this.targets = targets;
    }

    @Override public void onSuccess(Bitmap bmp) {
      for (ImageTarget target : targets) {
        if (target != null) {
          target.onSuccess(bmp);
        }
      }
    }

    @Override public void onError() {
      for (ImageTarget target : targets) {
        if (target != null) {
          target.onError();
        }
      }
    }
  }
}
