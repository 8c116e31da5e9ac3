/*
 * Presenter for the confirmation dialog. Taking a screenshot records an ongoing screenshot-preview
 * smart action, closes the dialog and its activity, and broadcasts so the capture can happen after
 * return. Cancelling clears that action and closes only the dialog.
 */
package co.lorbemex.android.app.request.screenshot.confirm;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.lorbemex.android.api.BroadcastHelper;
import co.lorbemex.android.data.AppSettings;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.enums.RequestType;

final class ScreenshotConfirmPresenterImpl implements ScreenshotConfirmContract.ScreenshotConfirmPresenter {
    private final Context context;
    private final AppSettings dataStore;
    private final LocalRepository localRepository;
    private final ScreenshotConfirmContract.ScreenshotConfirmView view;

    ScreenshotConfirmPresenterImpl(Context context, AppSettings dataStore, LocalRepository localRepository,
            ScreenshotConfirmContract.ScreenshotConfirmView view) {
        this.context = context;
        this.dataStore = dataStore;
        this.localRepository = localRepository;
        this.view = view;
    }

    /**
     * Nothing to prepare, because the confirmation needs no data when it resumes.
     */
    @Override
    public final void start() {
        // Empty
    }

    @Override
    public final void onTakeScreenshot() {
        // Recorded before the dialog and activity go away, so the pending screenshot flow is still
        // marked once they are closed.
        localRepository.setOngoingSmartAction(RequestType.SCREENSHOT_PREVIEW, true);
        view.dismissDialog();
        view.finishActivity();
        Intent intent = new Intent();
        intent.setAction("co.lorbemex.android.SMART_ACTION.DELAYED_RETURN_TO_UJET");
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
        // Two broadcasts go out: a local one on the application context with the delayed-return
        // action, then the helper's screenshot broadcast.
        BroadcastHelper.sendScreenshotBroadcast(context);
    }

    @Override
    public final void onCancel() {
        localRepository.clearOngoingSmartAction();
        view.dismissDialog();
    }
}
