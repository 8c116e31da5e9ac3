/*
 * Shows the chosen video's thumbnail in a dialog with a cancel icon, a choose-again button and a
 * send button, each forwarding to a PreviewPresenter built in onCreate. The views are looked up in
 * onCreateDialog, which the DialogFragment lifecycle runs before onResume, where presenter.start
 * calls back into showPreview or dismissView. Choosing again swaps this dialog for the video
 * source dialog, and a dismiss request is routed to the presenter's cancel.
 */
package co.lorbemex.android.app.request.video.preview;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import co.lorbemex.android.R;
import co.lorbemex.android.app.FragmentHelper;
import co.lorbemex.android.app.dialog.BaseDialogFragment;
import co.lorbemex.android.app.dialog.DialogBuilder;
import co.lorbemex.android.app.request.video.source.VideoSourceDialogFragment;
import co.lorbemex.android.common.util.ViewStyler;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.internal.FeatureFlags;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.libs.FancyButtons.FancyButton;

/**
 * A dialog fragment that shows the selected video and a user can choose to send or not
 */
public class VideoPreviewDialogFragment extends BaseDialogFragment
        implements PreviewContract.View2 {

    private ImageView previewImage;
    private ImageButton cancelButton;
    private FancyButton sendButton;

    private PreviewContract.Presenter presenter;

    /**
     * @return an instance of {@link VideoPreviewDialogFragment}
     */
    public static VideoPreviewDialogFragment newInstance() {
        return new VideoPreviewDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter receives the activity and keeps only its application context.
        presenter = new PreviewPresenter(getActivity(),
                LocalRepository.getInstance(getActivity(), ServiceLocator.getConfig()), this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FeatureFlags.isEnabled();

        DialogBuilder builder = createBuilder();
        builder.contentLayoutRes = R.layout.ujet_dialog_video_preview;
        DialogBuilder describedBuilder = builder
                .setTitle(R.string.ujet_video_title)
                .setMessage(R.string.ujet_video_preview_description);
        describedBuilder.height = getHeightPerUnit(1.0f);
        describedBuilder.gravity = Gravity.CENTER;
        // Not cancelable, so back presses and outside touches do not close it; leaving goes
        // through the presenter.
        Dialog dialog = describedBuilder
                .setCancelable(false)
                .build();

        cancelButton = (ImageButton) dialog.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cancel icon does not close the dialog: it clears the selection and turns
                // send into cancel.
                presenter.resetPreview();
            }
        });

        previewImage = (ImageView) dialog.findViewById(R.id.video_preview);

        FancyButton reselectButton = (FancyButton) dialog.findViewById(R.id.select_again);
        reselectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.retakeVideo();
            }
        });

        sendButton = (FancyButton) dialog.findViewById(R.id.send);
        ViewStyler.applyPrimaryButtonStyle(getUjetTheme(), sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.sendVideo();
            }
        });

        return dialog;
    }

    @Override
    public void openVideoSource() {
        // Replaces this dialog with a fresh source dialog so another video can be picked or
        // recorded.
        FragmentHelper.swapDialog(
                this, VideoSourceDialogFragment.newInstance(), VideoSourceDialogFragment.class.getSimpleName());
    }

    @Override
    public final boolean onScheduleFinished() {
        // True only while the fragment is attached to its activity.
        return isAdded();
    }

    @Override
    public final void onDismissRequested() {
        // Cancelling through the presenter clears the smart action and the Selected items before
        // the dialog closes.
        presenter.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back to the dialog reloads the Selected video or closes
        // it if none remains.
        presenter.start();
    }

    @Override
    public void dismissView() {
        this.dismiss();
    }

    @Override
    public void showPreview(String filename) {
        // Null or empty hides the preview; resetPreview relies on this by passing null.
        boolean visible = !TextUtils.isEmpty(filename);

        FeatureFlags.isEnabled();

        if (visible) {
            cancelButton.setVisibility(View.VISIBLE);
            previewImage.setVisibility(View.VISIBLE);
            // The filename is treated as a file path and decoded into a bitmap straight from disk.
            previewImage.setImageDrawable(new BitmapDrawable(getResources(), filename));
        } else {
            cancelButton.setVisibility(View.GONE);
            previewImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void setupButtons() {
        // The send button is relabelled and rebound so a further tap cancels instead of sending.
        sendButton.setText(getActivity().getString(R.string.ujet_common_cancel));
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.cancel();
            }
        });
    }
}
