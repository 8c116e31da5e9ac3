/*
 * Captures a bitmap of the host app's window, shows it in the preview view and, on send, turns it
 * into an upload. start captures at once from the last known activity or, after 100 ms, from the
 * window of a fragment the view finds. onSend writes the bitmap to a cache file and requests a
 * thumbnail, and either conversion result then calls sendScreenshot, which marks selected items
 * pending, broadcasts the upload and cancels. onCancel is the common exit: it clears the ongoing
 * smart action, dismisses the dialog and recycles the held bitmap.
 */
package co.lorbemex.android.app.request.screenshot.preview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.lorbemex.android.api.BroadcastHelper;
import co.lorbemex.android.common.util.FileUtils2;
import co.lorbemex.android.common.util.MainThread;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.model.Media;
import co.lorbemex.android.data.prefs.UploadRepository;
import co.lorbemex.android.internal.UjetInternal;
import co.lorbemex.android.libs.logging.Logger;

final class ScreenshotPreviewPresenterImpl implements ScreenshotPreviewContract.ScreenshotPreviewPresenter {
    private final Context context;
    private final LocalRepository localRepository;
    private final UploadRepository uploadRepository;
    final ScreenshotPreviewContract.ScreenshotPreviewView view;
    /**
     * Set on the first send attempt and never reset, so later presses of send are ignored even if
     * the first attempt failed.
     */
    private boolean sent;
    /**
     * Owned here: onCancel recycles and nulls it, so a later start captures a new one.
     */
    private Bitmap screenshot;

    ScreenshotPreviewPresenterImpl(Context context, LocalRepository localRepository,
            ScreenshotPreviewContract.ScreenshotPreviewView view) {
        this.context = context;
        this.localRepository = localRepository;
        this.view = view;

        // May be null, in which case start cancels the dialog at once.
        uploadRepository = UjetInternal.getCurrentUploadRepository();
    }

    @Nullable
    private static Bitmap captureBitmap(@Nullable View view) {
        if (view == null) {
            return null;
        }

        Bitmap bitmap = null;
        boolean cacheEnabled = view.isDrawingCacheEnabled();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();

        if (view.getDrawingCache() != null) {
            bitmap = Bitmap.createBitmap(view.getDrawingCache());
        }

        view.setDrawingCacheEnabled(cacheEnabled);
        view.destroyDrawingCache();
        return bitmap;
    }

    private void sendScreenshot() {
        // Counts screenshots still in Selected status; when there are none it only logs, and the
        // dialog stays open.
        int items = uploadRepository.countItems(Media.MediaStatus.Selected, Media.MediaType.Screenshot);
        if (items == 0) {
            Logger.i("No screenshot to send");
            return;
        }

        // Marks Selected items as Pending before the upload broadcasts go out.
        uploadRepository.updateStatus(Media.MediaStatus.Selected, Media.MediaStatus.Pending);

        Intent intent = new Intent();
        intent.setAction("co.lorbemex.android.SMART_ACTION.UPLOAD_SCREENSHOT");
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);

        BroadcastHelper.sendUploadMediasBroadcast(context, Media.MediaType.Screenshot);
        // Closes the dialog and frees the bitmap once the upload has been requested.
        onCancel();
    }

    @Override
    public final void start() {
        // With no upload repository nothing can be sent, so the dialog closes immediately.
        if (uploadRepository == null) {
            onCancel();
            return;
        }

        // A bitmap already held, for example when the dialog resumes again, is shown again rather
        // than recaptured.
        if (screenshot != null) {
            view.showScreenshot(screenshot);
            view.setScreenshotVisible(true);
            return;
        }

        // Hidden until a capture succeeds, so no old image shows in the meantime.
        view.setScreenshotVisible(false);

        final Activity lastActivity = UjetInternal.getLastActivity();
        if (lastActivity != null) {
            // Captures the last activity's whole window, decor included, right away.
            captureView(lastActivity.getWindow().getDecorView().getRootView());
        } else {
            // With no last activity, waits 100 ms on the main thread and then checks that the
            // dialog is still attached before capturing.
            MainThread.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    if (!view.onScheduleFinished()) {
                        onCancel();
                        return;
                    }

                    View rootView;

                    // Prefers a call or chat fragment and falls back to the last fragment in the
                    // manager.
                    Fragment nonCallFragment = view.findNonCallFragment();
                    if (nonCallFragment == null) {
                        nonCallFragment = view.findLastFragment();
                    }

                    // Each check guards the call chain that follows; if any fails there is no view
                    // to capture, and the dialog cancels.
                    if (nonCallFragment != null
                            && nonCallFragment.isAdded()
                            && nonCallFragment.getActivity() != null
                            && nonCallFragment.getActivity().getWindow() != null) {
                        rootView = nonCallFragment.getActivity().getWindow().getDecorView().getRootView();
                    } else {
                        rootView = null;
                    }

                    if (rootView == null) {
                        onCancel();
                    } else {
                        captureView(rootView);
                    }
                }
            }, 100);
        }
    }

    /**
     * A failed capture cancels the dialog; a successful one is kept in screenshot and shown.
     */
    void captureView(View view) {
        screenshot = captureBitmap(view);
        if (screenshot == null) {
            onCancel();
            return;
        }

        this.view.showScreenshot(screenshot);
        this.view.setScreenshotVisible(true);
    }

    @Override
    public final void onRetake() {
        // Leaves the ongoing smart action in place, unlike onCancel, and sends the same pair of
        // broadcasts the confirmation dialog sends when the user takes a screenshot.
        view.finishActivity();
        Intent intent = new Intent();
        intent.setAction("co.lorbemex.android.SMART_ACTION.DELAYED_RETURN_TO_UJET");
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
        BroadcastHelper.sendScreenshotBroadcast(context);
    }

    @Override
    public final void onSend() {
        // Cleared before the sent check, so every press of send ends the ongoing smart action even
        // when it does nothing else.
        localRepository.clearOngoingSmartAction();

        if (sent) {
            Logger.i("Already sent a screenshot");
            return;
        }

        sent = true;

        // sent is already true here, so a null bitmap also blocks every later send.
        if (screenshot == null) {
            Logger.d("Can't send empty screenshot");
            onCancel();
            return;
        }

        // At the photo limit no file is written; instead a conversion-failed intent with local id
        // 0 is broadcast.
        if (uploadRepository.hasEnoughPhotos()) {
            LocalBroadcastManager.getInstance(uploadRepository.context)
                    .sendBroadcast(BroadcastHelper.createConvertFailedIntent(Media.MediaType.Screenshot, 0));
            return;
        }

        // Reserves a local id that names the temp file in the cache directory and tags the
        // thumbnail.
        int localId = uploadRepository.nextId();
        String path = FileUtils2.saveBitmapToTempFile(uploadRepository.context.getCacheDir(),
                UploadRepository.photoPrefix(localId), screenshot);
        // A null path means the bitmap could not be saved, so a conversion-failed intent carrying
        // this local id is broadcast.
        if (path == null) {
            LocalBroadcastManager.getInstance(uploadRepository.context)
                    .sendBroadcast(BroadcastHelper.createConvertFailedIntent(Media.MediaType.Photo, localId));
            return;
        }

        // Nothing more happens here; sendScreenshot runs when the view's receiver reports a
        // conversion result.
        uploadRepository.createThumbnail(path, localId, Media.MediaType.Screenshot);
    }

    @Override
    public final void onCancel() {
        localRepository.clearOngoingSmartAction();
        view.dismissDialog();

        // Recycling frees the pixel memory, and nulling the field makes the next start capture
        // again and lets a repeated cancel skip this step.
        if (screenshot != null) {
            screenshot.recycle();
            screenshot = null;
        }
    }

    @Override
    public final void onScreenshotConverted() {
        sendScreenshot();
    }

    /**
     * Handled the same way as success, because sendScreenshot itself checks whether any selected
     * screenshot exists.
     */
    @Override
    public final void onScreenshotConvertFailed() {
        sendScreenshot();
    }
}
