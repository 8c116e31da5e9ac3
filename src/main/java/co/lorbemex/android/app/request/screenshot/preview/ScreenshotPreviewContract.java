/*
 * Contract for the screenshot preview. The presenter handles retake, send, cancel and the two
 * conversion outcomes. The view shows or hides the captured bitmap, closes itself, and finds the
 * fragment whose window gets captured.
 */
package co.lorbemex.android.app.request.screenshot.preview;

import android.graphics.Bitmap;

import androidx.fragment.app.Fragment;

import co.lorbemex.android.clean.presentation.AttachableView;
import co.lorbemex.android.clean.presentation.Startable;

final class ScreenshotPreviewContract {
    interface ScreenshotPreviewPresenter extends Startable {
        void onRetake();
        void onSend();
        void onCancel();

        void onScreenshotConverted();
        void onScreenshotConvertFailed();
    }

    interface ScreenshotPreviewView extends AttachableView {
        void showScreenshot(Bitmap bitmap);
        void setScreenshotVisible(boolean visible);

        void dismissDialog();
        void finishActivity();

        Fragment findNonCallFragment();
        Fragment findLastFragment();
    }
}
