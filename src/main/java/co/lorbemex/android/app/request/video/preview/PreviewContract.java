/*
 * Pairs the video preview view, which shows a thumbnail, reopens the source picker, swaps buttons
 * or closes, with the presenter its buttons call.
 */
package co.lorbemex.android.app.request.video.preview;

import co.lorbemex.android.clean.presentation.AttachableView;
import co.lorbemex.android.clean.presentation.Startable;

final class PreviewContract {

    interface View2 extends AttachableView {

        void showPreview(String filename);

        void openVideoSource();

        void dismissView();

        void setupButtons();
    }

    interface Presenter extends Startable {

        void sendVideo();

        void retakeVideo();

        void cancel();

        void resetPreview();
    }
}
