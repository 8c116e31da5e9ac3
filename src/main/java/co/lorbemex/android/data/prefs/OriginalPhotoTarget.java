/*
 * Receives the result of loading a photo as a bitmap, within the UploadRepository flow. On success
 * it writes the bitmap to a temp file in the app cache under a per-index prefix and asks the
 * repository to make the thumbnail. On load or save failure it sends a local broadcast marking
 * that photo index as failed. index ties every broadcast and file to the one item being converted.
 */
package co.lorbemex.android.data.prefs;

import android.content.Intent;
import android.graphics.Bitmap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.lorbemex.android.api.BroadcastHelper;
import co.lorbemex.android.common.util.FileUtils2;
import co.lorbemex.android.data.model.Media;
import co.lorbemex.android.libs.image.ImageTarget;
import co.lorbemex.android.libs.logging.Logger;

import java.io.File;

/**
 * Image callback for convertPhoto: saves the 960px original to the cache, then requests the
 * thumbnail.
 */
public final class OriginalPhotoTarget implements ImageTarget {

    /**
     * The repository supplies the context for the cache directory and broadcasts, and it also
     * builds the thumbnail afterward.
     */
    final UploadRepository repository;
    final int index;

    public OriginalPhotoTarget(UploadRepository repository, int index) {
        this.repository = repository;
        this.index = index;
    }

    @Override
    public final void onError() {
        // The local broadcast stays inside the app. It carries the Photo type and this index, so a
        // receiver can mark just this item as failed.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(repository.context);
        Intent intent = BroadcastHelper.createConvertFailedIntent(Media.MediaType.Photo, index);
        manager.sendBroadcast(intent);
    }

    @Override
    public final void onSuccess(Bitmap bitmap) {
        File cacheDir = repository.context.getCacheDir();
        // File prefix is "photo_<index>_", e.g. index 3 gives "photo_3_".
        String path = UploadRepository.photoPrefix(index);
        // The cache directory means the system may delete these files when storage runs low.
        String filePath = FileUtils2.saveBitmapToTempFile(cacheDir, path, bitmap);
        Logger.debug("converted original image %s", filePath);
        // On a failed save a failure is broadcast and no thumbnail or Media entry is made.
        if (filePath == null) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(repository.context);
            Intent intent = BroadcastHelper.createConvertFailedIntent(Media.MediaType.Photo, index);
            manager.sendBroadcast(intent);
            return;
        }

        // The next step starts from the saved file path, not from the bitmap.
        repository.createThumbnail(filePath, index, Media.MediaType.Photo);
    }
}
