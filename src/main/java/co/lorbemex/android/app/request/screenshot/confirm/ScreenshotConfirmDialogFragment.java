/*
 * Shows a dialog that asks the user to confirm taking a screenshot and passes every user choice to
 * a presenter built in onCreate. The cancel button and any dismiss request go to the presenter's
 * cancel path, and the take-screenshot button goes to its take path. The presenter calls back
 * through dismissDialog and finishActivity to close the dialog or its host activity. onCreate runs
 * before onCreateDialog and onResume, so the presenter exists by the time the buttons are wired
 * and start is called.
 */
package co.lorbemex.android.app.request.screenshot.confirm;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import co.lorbemex.android.R;
import co.lorbemex.android.app.dialog.BaseDialogFragment;
import co.lorbemex.android.app.dialog.DialogBuilder;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.internal.FeatureFlags;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.libs.FancyButtons.FancyButton;

public class ScreenshotConfirmDialogFragment extends BaseDialogFragment
        implements ScreenshotConfirmContract.ScreenshotConfirmView {
    private ScreenshotConfirmContract.ScreenshotConfirmPresenter presenter;

    public static ScreenshotConfirmDialogFragment newInstance() {
        return new ScreenshotConfirmDialogFragment();
    }

    /**
     * Answers true only while the fragment is attached to an activity, so code run later can tell
     * whether the screen is gone.
     */
    @Override
    public final boolean onScheduleFinished() {
        return isAdded();
    }

    /**
     * Sends a dismissal request through the presenter, so its cancel work runs as well as the
     * dialog closing.
     */
    @Override
    public final void onDismissRequested() {
        presenter.onCancel();
    }

    @Override
    public final void dismissDialog() {
        dismiss();
    }

    /**
     * The fragment may already be detached when the presenter asks for this, and then there is no
     * activity to finish.
     */
    @Override
    public final void finishActivity() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new ScreenshotConfirmPresenterImpl(getContext(),
                getSettings(), LocalRepository.getInstance(getContext(), ServiceLocator.getConfig()), this);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The full layout is used regardless of the result
        FeatureFlags.isEnabled();

        DialogBuilder builder = this.createBuilder();
        builder.contentLayoutRes = R.layout.ujet_dialog_screenshot_confirm_full;
        builder = builder.setTitle(R.string.ujet_screenshot_title)
                .setMessage(R.string.ujet_screenshot_description);
        builder.width = WindowManager.LayoutParams.WRAP_CONTENT;
        builder.gravity = Gravity.CENTER;

        // Built as non-cancelable, so closing is left to the buttons and the presenter.
        Dialog dialog = builder.setCancelable(false).build();

        FancyButton cancelButton = (FancyButton) dialog.findViewById(R.id.cancel_button);
        styleOutlineButton(cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                presenter.onCancel();
            }
        });

        ImageView icon = (ImageView) dialog.findViewById(R.id.icon);
        // Tints the icon with the theme's primary color so it matches the styled buttons.
        icon.setColorFilter(getUjetTheme().primaryColor);

        FancyButton takeScreenshotButton = (FancyButton) dialog.findViewById(R.id.take_screenshot_button);
        stylePrimaryButton(takeScreenshotButton);
        takeScreenshotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                presenter.onTakeScreenshot();
            }
        });

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // start runs on every resume, not only the first one.
        presenter.start();
    }
}
