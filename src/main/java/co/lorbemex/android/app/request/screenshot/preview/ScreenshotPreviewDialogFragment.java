/*
 * Hosts the preview dialog, which shows a freshly captured screenshot with retake and send buttons
 * and leaves every decision to its presenter. onCreate builds the presenter and registers a local
 * broadcast receiver for the screenshot-converted and conversion-failed actions, and onDestroy
 * unregisters it, so the receiver lives as long as the fragment. onCreateDialog builds the dialog
 * and keeps its image view. Each onResume then calls the presenter's start, which captures and
 * displays the bitmap. When no recent activity is known, the presenter asks this fragment, through
 * the view contract, which fragment's window to capture.
 */
package co.lorbemex.android.app.request.screenshot.preview;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.lorbemex.android.R;
import co.lorbemex.android.app.call.actiononly.ActionOnlyCallDialogFragment;
import co.lorbemex.android.app.call.inappivr.incall.InAppIvrCallDialogFragment;
import co.lorbemex.android.app.call.incall.InCallFragment;
import co.lorbemex.android.app.call.scheduled.call.ScheduledCallDialogFragment;
import co.lorbemex.android.app.chat.ChatFragment;
import co.lorbemex.android.app.dialog.BaseDialogFragment;
import co.lorbemex.android.app.dialog.DialogBuilder;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.internal.FeatureFlags;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.libs.FancyButtons.FancyButton;

import java.util.List;

public class ScreenshotPreviewDialogFragment extends BaseDialogFragment
        implements ScreenshotPreviewContract.ScreenshotPreviewView {
    private ScreenshotPreviewContract.ScreenshotPreviewPresenter presenter;
    private ImageView screenshotView;

    /**
     * Sends each conversion result to the presenter by action name; the filter registered in
     * onCreate admits only these two actions.
     */
    private final BroadcastReceiver screenshotReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if ("co.lorbemex.broadcast.screenshot.converted".equals(intent.getAction())) {
                intent.getIntExtra("local_id", 0);
                presenter.onScreenshotConverted();
                return;
            }
            if ("co.lorbemex.broadcast.screenshot.convert_failed".equals(intent.getAction())) {
                intent.getIntExtra("local_id", 0);
                presenter.onScreenshotConvertFailed();
            }
        }
    };

    public static ScreenshotPreviewDialogFragment newInstance() {
        return new ScreenshotPreviewDialogFragment();
    }

    @Override
    public final void showScreenshot(Bitmap bitmap) {
        screenshotView.setImageBitmap(bitmap);
    }

    @Override
    public final void setScreenshotVisible(boolean visible) {
        // The image view is set only once onCreateDialog has run, so calls made before that are
        // ignored.
        if (screenshotView == null) return;

        // INVISIBLE rather than GONE, so the image keeps its layout space while hidden and the
        // dialog does not resize when it appears.
        screenshotView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The presenter checks this after its delayed capture and cancels when it returns false.
     */
    @Override
    public final boolean onScheduleFinished() {
        return isAdded();
    }

    @Override
    public final void onDismissRequested() {
        presenter.onCancel();
    }

    @Override
    public final void dismissDialog() {
        dismiss();
    }

    @Override
    public final void finishActivity() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public final Fragment findNonCallFragment() {
        FragmentManager manager = getFragmentManager();
        if (manager == null) return null;

        List<Fragment> fragments = manager.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof InCallFragment ||
                    fragment instanceof ChatFragment ||
                    fragment instanceof InAppIvrCallDialogFragment ||
                    fragment instanceof ActionOnlyCallDialogFragment ||
                    fragment instanceof ScheduledCallDialogFragment) {
                return fragment;
            }
        }
        return null;
    }

    @Override
    public final Fragment findLastFragment() {
        FragmentManager manager = getFragmentManager();
        if (manager == null) return null;

        List<Fragment> fragments = manager.getFragments();
        if (fragments.size() == 0) return null;
        return fragments.get(fragments.size() - 1);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity serves as context for both the presenter and the receiver registration, so
        // both need the fragment attached at this point.
        presenter = new ScreenshotPreviewPresenterImpl(getActivity(),
                LocalRepository.getInstance(getActivity(), ServiceLocator.getConfig()),
                this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("co.lorbemex.broadcast.screenshot.converted");
        filter.addAction("co.lorbemex.broadcast.screenshot.convert_failed");
        // Registered in onCreate rather than onResume, so a conversion result that arrives while
        // the dialog is paused still reaches the presenter.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(screenshotReceiver, filter);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The full layout is used regardless of the result
        FeatureFlags.isEnabled();

        DialogBuilder builder = this.createBuilder();
        builder.contentLayoutRes = R.layout.ujet_dialog_screenshot_preview;
        builder = builder.setTitle(R.string.ujet_screenshot_title)
                .setMessage(R.string.ujet_screenshot_preview_description);
        // Full width so the screenshot has room, unlike the wrap-content confirmation dialog.
        builder.width = ViewGroup.LayoutParams.MATCH_PARENT;
        builder.gravity = Gravity.CENTER;

        Dialog dialog = builder.setCancelable(false).build();

        FancyButton retakeButton = (FancyButton) dialog.findViewById(R.id.retake);
        FeatureFlags.isEnabled();
        styleOutlineButton(retakeButton);
        retakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                presenter.onRetake();
            }
        });

        FancyButton sendButton = (FancyButton) dialog.findViewById(R.id.send);
        stylePrimaryButton(sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                presenter.onSend();
            }
        });

        // Kept for showScreenshot and setScreenshotVisible, and stays null until this method runs.
        screenshotView = (ImageView) dialog.findViewById(R.id.screenshot);

        return dialog;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive the fragment
        // and call into its presenter.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(screenshotReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume re-runs start; the presenter shows a bitmap it already holds instead of
        // capturing again.
        presenter.start();
    }
}
