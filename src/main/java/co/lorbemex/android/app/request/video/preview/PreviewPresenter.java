/*
 * Drives the video preview dialog from the upload repository: start loads the first Video item in
 * Selected status, and each button either sends it, drops it to choose again, or drops it and
 * closes. Sending and cancelling also clear the local repository's ongoing smart action. Every
 * path that discards the selection removes all Selected items, not only the one shown.
 */
package co.lorbemex.android.app.request.video.preview;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.lorbemex.android.api.BroadcastHelper;
import co.lorbemex.android.common.util.Preconditions;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.model.Media;
import co.lorbemex.android.data.model.Media.MediaStatus;
import co.lorbemex.android.data.model.Media.MediaType;
import co.lorbemex.android.data.prefs.UploadRepository;
import co.lorbemex.android.internal.UjetInternal;

import java.util.Collections;
import java.util.List;

final class PreviewPresenter implements PreviewContract.Presenter {

    private final PreviewContract.View2 view;

    private UploadRepository uploadRepository;
    private final Context context;
    private final LocalRepository repository;

    private Media selectedUpload;

    PreviewPresenter(Context context,
                     LocalRepository repository,
                     PreviewContract.View2 view) {
        this.context = context.getApplicationContext();
        this.repository = repository;
        this.view = Preconditions.requireNonNullValue(view);

        // Fetched once here; it may be null, in which case start dismisses the view and the
        // removal calls are skipped.
        uploadRepository = UjetInternal.getCurrentUploadRepository();
    }

    @Override
    public void start() {
        List<Media> medias = uploadRepository != null
                ? uploadRepository.getItemsByStatusAndType(MediaStatus.Selected, MediaType.Video)
                : null;
        if (medias == null || medias.size() == 0) {
            view.dismissView();
            return;
        }
        // Only the first match is previewed and later sent; e.g. with two Selected videos, the
        // second one stays Selected after sending.
        selectedUpload = medias.get(0);
        view.showPreview(selectedUpload.thumbnailFilename);
    }

    @Override
    public void sendVideo() {
        repository.clearOngoingSmartAction();

        // The item is marked Pending before either broadcast goes out, so it is already in that
        // state when they are sent.
        uploadRepository.setStatusForAll(
                Collections.singletonList(selectedUpload), MediaStatus.Pending);

        Intent intent = new Intent();
        intent.setAction("co.lorbemex.android.SMART_ACTION.UPLOAD_VIDEO");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        BroadcastHelper.sendUploadMediasBroadcast(context, MediaType.Video);

        view.dismissView();
    }

    @Override
    public void retakeVideo() {
        if (uploadRepository != null)
            uploadRepository.removeWithStatus(MediaStatus.Selected);

        view.openVideoSource();
    }

    @Override
    public void cancel() {
        repository.clearOngoingSmartAction();

        if (uploadRepository != null) {
            uploadRepository.removeWithStatus(MediaStatus.Selected);
        }
        view.dismissView();
    }

    @Override
    public void resetPreview() {
        if (uploadRepository != null) {
            uploadRepository.removeWithStatus(MediaStatus.Selected);
        }
        // Passing null hides the thumbnail and the cancel icon; setupButtons then turns the send
        // button into a cancel button.
        view.showPreview(null);
        view.setupButtons();
    }
}
