/*
 * Manages the photos a user has picked but not yet sent, held in the current upload repository
 * with status Selected and type Photo. start and each removal set the view's buttons from the
 * count; sendPhotos moves them to Pending and broadcasts for upload, and cancelSelection deletes
 * whatever is still Selected and closes the view. The upload repository may be null, in which case
 * start cancels at once and getPhotoCount reports zero.
 */
package co.lorbemex.android.app.request.photo.selected;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.lorbemex.android.api.BroadcastHelper;
import co.lorbemex.android.common.util.Preconditions;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.model.Media;
import co.lorbemex.android.data.prefs.UploadRepository;
import co.lorbemex.android.internal.UjetInternal;
import co.lorbemex.android.libs.logging.Logger;

final class PhotoSelectedPresenterImpl implements PhotoSelectedContract.PhotoSelectedPresenter {

    private final Context context;
    private final LocalRepository repository;
    private final PhotoSelectedContract.PhotoSelectedView view;
    private final UploadRepository uploadRepository;

    PhotoSelectedPresenterImpl(Context context, LocalRepository repository,
                               PhotoSelectedContract.PhotoSelectedView view) {
        this.context = context;
        this.repository = repository;
        this.view = Preconditions.requireNonNullValue(view);
        // May be null when there is no current upload repository; start and cancelSelection check
        // for that.
        this.uploadRepository = UjetInternal.getCurrentUploadRepository();
    }

    /**
     * With photos: Send mode, and add-more off once the repository reports enough photos. With
     * none: Cancel mode, and add-more is left as it was.
     */
    private void updateButtons() {
        if (getPhotoCount() > 0) {
            this.view.setSendMode(true);

            Logger.debug("is full : %s", uploadRepository.hasEnoughPhotos());
            if (uploadRepository.hasEnoughPhotos()) {
                this.view.setAddMoreEnabled(false);
            } else {
                Logger.debug("photo number : %d", uploadRepository.countItems(Media.MediaStatus.Selected,
                        Media.MediaType.Photo));
                this.view.setAddMoreEnabled(true);
            }
        } else {
            this.view.setSendMode(false);
        }
    }

    @Override
    public void start() {
        if (uploadRepository == null) {
            cancelSelection();
            return;
        }

        updateButtons();
    }

    @Override
    public void removePhoto(int localId) {
        // Media.localId is compared with equals, so the int is boxed first.
        Integer id = localId;
        // Reloads before editing and saves afterwards, so the removal is written back. Only the
        // first item with that id is removed, together with its files.
        uploadRepository.load();
        for (int i = 0; i < uploadRepository.items.size(); i++) {
            if (uploadRepository.items.get(i).localId.equals(id)) {
                uploadRepository.deleteFiles(uploadRepository.items.get(i));
                uploadRepository.items.remove(i);
                break;
            }
        }
        uploadRepository.save();
        updateButtons();

        this.view.refreshPhotos();
    }

    @Override
    public Media getPhoto(int position) {
        // position indexes the filtered list of selected photos, in the order the repository
        // returns it.
        return (Media) uploadRepository.getItemsByStatusAndType(Media.MediaStatus.Selected,
                Media.MediaType.Photo).get(position);
    }

    @Override
    public void sendPhotos() {
        repository.clearOngoingSmartAction();

        int numOfPhotos = uploadRepository.countItems(Media.MediaStatus.Selected,
                Media.MediaType.Photo);
        // The smart action is already cleared, but with nothing to send the dialog stays open.
        if (numOfPhotos == 0) {
            Logger.debug("No photo to send");
            return;
        }

        // Must come before cancelSelection, which deletes every Selected item; the photos are
        // Pending by then and survive it.
        uploadRepository.updateStatus(Media.MediaStatus.Selected, Media.MediaStatus.Pending);

        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("co.lorbemex.android.SMART_ACTION.UPLOAD_PHOTO"));
        BroadcastHelper.sendUploadMediasBroadcast(context, Media.MediaType.Photo);

        cancelSelection();
    }

    @Override
    public void cancelSelection() {
        repository.clearOngoingSmartAction();

        // Null when start found no upload repository.
        if (uploadRepository != null) {
            uploadRepository.removeWithStatus(Media.MediaStatus.Selected);
        }

        this.view.closeView();
    }

    @Override
    public void addMorePhotos() {
        // The selected photos stay stored; only this dialog closes while the source dialog opens.
        this.view.closeView();
        this.view.showPhotoSourceDialog();
    }

    @Override
    public int getPhotoCount() {
        // Zero without a repository, so the grid shows no cells.
        return uploadRepository == null ? 0 :
                uploadRepository.countItems(Media.MediaStatus.Selected, Media.MediaType.Photo);
    }
}
