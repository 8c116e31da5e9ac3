/*
 * The view opens the gallery or the camera, asks for camera permission and closes itself. The
 * presenter takes the user's choices and their results: a gallery Intent that may be null, the
 * path of a captured photo, and whether converting it succeeded.
 */
package co.lorbemex.android.app.request.photo.source;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Contract between the photo request's source dialog (gallery or camera) and its presenter.
 */
interface PhotoSourceContract {

    interface PhotoSourceView {
        /** False once the dialog is gone; the presenter then leaves it alone. */
        boolean isViewAdded();

        void finishSelection();

        void requestCameraPermissions();

        void openGallery();

        void openCamera();

        void showPhotoSelected();

        void closeDialog();
    }

    interface PhotoSourcePresenter {
        void onResume();

        void handleGalleryResult(@Nullable Intent data);

        void handleCapturedPhoto(@NonNull String photoPath);

        void onGalleryRequested();

        void onCameraRequested();

        void onCancel();

        void onDonePressed();

        void onConvertSucceeded();

        void onConvertFailed();

        int getPendingCount();
    }
}
