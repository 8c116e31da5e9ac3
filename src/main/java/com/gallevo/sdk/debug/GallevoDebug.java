package com.gallevo.sdk.debug;

import android.content.Context;

import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoErrorCode;
import com.gallevo.sdk.GallevoNotificationContainer;
import com.gallevo.sdk.GallevoOperationCallback;
import com.gallevo.sdk.GallevoOperationResult;
import com.gallevo.sdk.engine.GallevoImpl2;
import com.gallevo.sdk.utilities.FileUploaderTask;
import com.gallevo.sdk.utilities.ManifestMetadata;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * GallevoDebug provides utility methods beneficial in debugging integration with SDK.
 */

public class GallevoDebug {

  /**
   * Uploads the SDK data stored on the device to the server.
   *
   * <p>
   *   A null configuration, a null notification container or use of the testing library
   *   is reported as an error through the callback.
   * </p>
   *
   *
   * @param context {@link Context} instance to access application's context
   * @param gallevoConfiguration {@link GallevoConfiguration} used for the upload
   * @param notificationInfo {@link GallevoNotificationContainer} used for the upload
   * @param gallevoOperationCallback callback for the result, may be null
   */
  public static synchronized void uploadAllGallevoData(final Context context,
      @Nonnull GallevoConfiguration gallevoConfiguration,
      @Nonnull GallevoNotificationContainer notificationInfo,
      @Nullable GallevoOperationCallback gallevoOperationCallback) {

    // Holding the setup lock keeps the checks and the upload start from interleaving with SDK
    // setup. The method is also synchronized on the class, so two debug uploads never start at
    // once.
    synchronized (GallevoImpl2.setupLock) {
      // The parameters are marked @Nonnull, but nulls are still checked at runtime. Each failure
      // is reported through the callback instead of thrown, and the callback is skipped when it is
      // null.
      if (gallevoConfiguration == null) {
        if (gallevoOperationCallback != null) {
          gallevoOperationCallback.onCompletion(GallevoOperationResult.createError(
              GallevoErrorCode.GALLEVO_CONFIGURATION_ERROR,
              "Cannot perform this operation " +
                  "as GallevoConfiguration is null"));
        }
        return;
      }
      if (notificationInfo == null) {
        if (gallevoOperationCallback != null) {
          gallevoOperationCallback.onCompletion(GallevoOperationResult.createError(
              GallevoErrorCode.GALLEVO_DEBUG_UPLOAD_ERROR,
              "Cannot upload " +
                  "GallevoData on device as GallevoNotificationContainer is null."));
        }
        return;
      }
      // When the testing library is in use, the upload is refused with UNSUPPORTED_OPERATION and
      // no upload task is created.
      if (ManifestMetadata.isMockDriveEnabled(context)) {
        if (gallevoOperationCallback != null) {
          gallevoOperationCallback.onCompletion(GallevoOperationResult.createError(
              GallevoErrorCode.UNSUPPORTED_OPERATION,
              "Operation not supported by GallevoSDK-testing library"));
        }
        return;
      }
      // Only the application context is passed to the task, so it never holds on to a caller's
      // Activity context.
      FileUploaderTask fileUploaderTask = new FileUploaderTask(context.getApplicationContext(),
          gallevoConfiguration, notificationInfo, gallevoOperationCallback);
      fileUploaderTask.startUpload();
    }
  }
}
