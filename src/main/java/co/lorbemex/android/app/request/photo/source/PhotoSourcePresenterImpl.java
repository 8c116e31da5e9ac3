/*
 * Decides how the photo-source dialog reacts to its lifecycle, buttons and activity results, and
 * counts photos still being converted. Each picked or captured photo gets an id from the current
 * upload repository and is handed off for conversion, which raises pendingCount. Each success or
 * failure broadcast passed on by the view lowers it, and at zero or below the view switches to the
 * selected-photos dialog. Without an upload repository, most entry points just close the dialog.
 * Done shows the selected dialog when selected photos exist and otherwise cancels, clearing the
 * ongoing smart action and the selected media.
 */
package co.lorbemex.android.app.request.photo.source;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.lorbemex.android.api.BroadcastHelper;
import co.lorbemex.android.app.request.photo.source.PhotoSourceContract.PhotoSourcePresenter;
import co.lorbemex.android.app.request.photo.source.PhotoSourceContract.PhotoSourceView;
import co.lorbemex.android.common.util.FileUtils2;
import co.lorbemex.android.common.util.Preconditions;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.model.Media;
import co.lorbemex.android.data.prefs.OriginalPhotoTarget;
import co.lorbemex.android.data.prefs.UploadRepository;
import co.lorbemex.android.internal.UjetInternal;
import co.lorbemex.android.libs.image.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class PhotoSourcePresenterImpl implements PhotoSourcePresenter {

    @NonNull
    private final PhotoSourceView view;

    @NonNull
    private final LocalRepository repository;

    @Nullable
    private final UploadRepository uploadRepository;

    /**
     * Photos handed off for conversion whose success or failure broadcast has not yet arrived;
     * seeded from saved state so the count survives recreation of the view.
     */
    private int pendingCount;

    PhotoSourcePresenterImpl(@NonNull LocalRepository repository, @NonNull PhotoSourceView view, int pendingCount) {
        this.repository = repository;
        this.view = Preconditions.requireNonNullValue(view);
        // A null upload repository closes the dialog at every entry point that checks for it.
        // onDonePressed checks as well.
        uploadRepository = UjetInternal.getCurrentUploadRepository();
        this.pendingCount = pendingCount;
    }

    @Override
    public final void onResume() {
        if (uploadRepository == null) {
            view.closeDialog();
            return;
        }
        view.requestCameraPermissions();
    }

    @Override
    public final void handleGalleryResult(@Nullable Intent data) {
        if (uploadRepository == null) {
            view.closeDialog();
            return;
        }
        // The count grows by the number of ids handed off. A null intent adds nothing, and so does
        // an intent with no clip data, no data URI and no bitmap extra.
        int currentPendingCount = pendingCount;
        int photosConverting = 0;
        if (data != null) {
            List<Integer> localMediaList = new ArrayList<>();
            if (data.getClipData() != null) {
                // Selected multiple photos from gallery
                final int itemCount = Math.min(data.getClipData().getItemCount(), 4);
                for (int i = 0; i < itemCount; i++) {
                    final int localId = uploadRepository.nextId();
                    Uri photoUri = data.getClipData().getItemAt(i).getUri();
                    uploadRepository.convertPhoto(photoUri, localId);
                    localMediaList.add(localId);
                }
            } else if (data.getData() != null) {
                // Select 1 photo from gallery
                final int localId = uploadRepository.nextId();
                uploadRepository.convertPhoto(data.getData(), localId);
                localMediaList.add(localId);
            } else if (data.getExtras() != null) {
                // Captured photo
                final Object obj = data.getExtras().get("data");
                // A bitmap extra is written to a temp file in the cache, named with the photo
                // prefix for its id, and then a thumbnail is made from that file.
                if (obj instanceof Bitmap) {
                    final int localId = uploadRepository.nextId();
                    Bitmap photo = (Bitmap) obj;
                    final File cacheDir = uploadRepository.context.getCacheDir();
                    final String cachedPath = FileUtils2.saveBitmapToTempFile(
                        cacheDir, UploadRepository.photoPrefix(localId), photo);
                    // A failed save still broadcasts convert-failed for the id, so the count added
                    // below is matched by a decrement and does not stay pending.
                    if (cachedPath == null) {
                        LocalBroadcastManager.getInstance(uploadRepository.context)
                            .sendBroadcast(BroadcastHelper.createConvertFailedIntent(Media.MediaType.Photo, localId));
                    } else {
                        uploadRepository.createThumbnail(cachedPath, localId, Media.MediaType.Photo);
                    }
                    localMediaList.add(localId);
                }
            }
            photosConverting = localMediaList.size();
        }
        pendingCount = currentPendingCount + photosConverting;
    }

    @Override
    public final void handleCapturedPhoto(@NonNull String photoPath) {
        if (uploadRepository == null) {
            view.closeDialog();
            return;
        }
        int currentPendingCount = pendingCount;
        final int localId = uploadRepository.nextId();

        // Loads the file with a 960 by 960 resize and disk saving turned off, into an
        // OriginalPhotoTarget tied to the new id.
        RequestCreator.create(uploadRepository.context)
            .load(photoPath)
            .disableDiskSave()
            .resize(960, 960)
            .into(new OriginalPhotoTarget(uploadRepository, localId));
        // One ID is counted here. The OriginalPhotoTarget result is expected to produce the matching
        // success or failure broadcast.
        pendingCount = currentPendingCount + 1;
    }

    @Override
    public final void onGalleryRequested() {
        view.openGallery();
    }

    @Override
    public final void onCameraRequested() {
        view.openCamera();
    }

    @Override
    public final void onCancel() {
        // Runs even without an upload repository, so every cancel clears the ongoing smart action.
        repository.clearOngoingSmartAction();

        if (uploadRepository != null) {
            uploadRepository.removeWithStatus(Media.MediaStatus.Selected);
        }

        view.closeDialog();
    }

    @Override
    public final void onDonePressed() {
        if (uploadRepository == null) {
            view.closeDialog();
            return;
        }
        int count = uploadRepository.countItems(Media.MediaStatus.Selected, Media.MediaType.Photo);
        if (count > 0) {
            view.closeDialog();
            // The dialog is closed first and the selected-photos dialog is requested after it.
            view.showPhotoSelected();
        } else {
            onCancel();
        }
    }

    @Override
    public final void onConvertSucceeded() {
        // Success and failure count alike: with a count of 2, the first broadcast leaves 1 and the
        // second reaches 0 and shows the selected dialog. Because the test is <= 0, a broadcast
        // that arrives with nothing pending also shows it.
        pendingCount--;
        if (pendingCount <= 0) {
            view.showPhotoSelected();
        }
    }

    @Override
    public final void onConvertFailed() {
        pendingCount--;
        if (pendingCount <= 0) {
            view.showPhotoSelected();
        }
    }

    @Override
    public final int getPendingCount() {
        return pendingCount;
    }
}
