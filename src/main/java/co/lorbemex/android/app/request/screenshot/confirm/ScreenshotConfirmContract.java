/*
 * Declares both sides of the screenshot-confirmation screen: the presenter reacts to the take and
 * cancel choices, and the view dismisses itself or finishes its activity.
 */
package co.lorbemex.android.app.request.screenshot.confirm;

import co.lorbemex.android.clean.presentation.AttachableView;
import co.lorbemex.android.clean.presentation.Startable;

final class ScreenshotConfirmContract {
    interface ScreenshotConfirmPresenter extends Startable {
        void onTakeScreenshot();
        void onCancel();
    }

    interface ScreenshotConfirmView extends AttachableView {
        void dismissDialog();
        void finishActivity();
    }
}
