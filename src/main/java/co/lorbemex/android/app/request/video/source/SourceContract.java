/*
 * Pairs the video source view, which requests permissions, launches picking or recording, opens
 * the preview and reports errors, with a presenter that adds only start.
 */
package co.lorbemex.android.app.request.video.source;

import co.lorbemex.android.clean.presentation.AttachableView;
import co.lorbemex.android.clean.presentation.Startable;

final class SourceContract {

	interface View2 extends AttachableView {

		void requestRecordPermissions();

		void pickVideo();

		void recordVideo();

		void openPreview();

		void showMessage(String filename);

        void showSelectError();

        void dismissView();
    }

	interface Presenter extends Startable {
    }

}
