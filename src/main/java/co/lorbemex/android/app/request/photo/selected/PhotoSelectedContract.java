/*
 * Declares the two sides of the selected-photo dialog: the presenter owns the selected photos and
 * their count, and tells the view which send mode to show, whether adding more is allowed, and
 * when to refresh the grid, close, or open the photo source dialog.
 */
package co.lorbemex.android.app.request.photo.selected;

import co.lorbemex.android.clean.presentation.AttachableView;
import co.lorbemex.android.clean.presentation.Startable;
import co.lorbemex.android.data.model.Media;

final class PhotoSelectedContract {

    interface PhotoSelectedView extends AttachableView {

        void setSendMode(boolean sendMode);

        void closeView();

        void setAddMoreEnabled(boolean enabled);

        void refreshPhotos();

        void showPhotoSourceDialog();
    }

    interface PhotoSelectedPresenter extends Startable {

        /**
         * Takes the photo's localId, not its grid position.
         */
        void removePhoto(int localId);

        Media getPhoto(int position);

        void sendPhotos();

        void cancelSelection();

        void addMorePhotos();

        int getPhotoCount();
    }
}
