/*
 * Shows a dialog that cannot be cancelled, with the menu name of an ongoing call and two buttons
 * that forward clicks to a presenter. The presenter is built in onCreate, which binds the call
 * service at once. Each onStart posts the presenter's start so the screen can close itself when
 * the call has gone. onDestroy stops the presenter, releasing its service binding. The presenter
 * calls back through the view methods to open follow-up dialogs or finish the host activity.
 */
package co.lorbemex.android.app.call.actiononly;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import co.lorbemex.android.R;
import co.lorbemex.android.app.FragmentHelper;
import co.lorbemex.android.app.dialog.BaseDialogFragment;
import co.lorbemex.android.app.dialog.DialogBuilder;
import co.lorbemex.android.common.util.AndroidUtils;
import co.lorbemex.android.common.util.MainThread;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.enums.RequestType;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.libs.FancyButtons.FancyButton;

public class ActionOnlyCallDialogFragment extends BaseDialogFragment implements ActionOnlyCallContract.View2 {

    /**
     * Created in onCreate, so it is non-null in every later lifecycle callback and click handler.
     */
    private ActionOnlyCallContract.Presenter presenter;
    /**
     * Set only inside onCreateDialog, so showMenuName needs the dialog to have been built first.
     */
    private TextView menuText;

    public static ActionOnlyCallDialogFragment newInstance() {
        return new ActionOnlyCallDialogFragment();
    }

    /**
     * Alerts the user only while an activity is attached, but hands the request type to the
     * fragment helper to open the matching dialog either way.
     */
    @Override
    public final void showNextScreen(RequestType type) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            AndroidUtils.alertUser(activity);
        }
        FragmentHelper.showDialogFragment(this, type);
    }

    @Override
    public final void showMenuName(String menuName) {
        menuText.setText(menuName);
    }

    @Override
    public final boolean onScheduleFinished() {
        return isAdded();
    }

    @Override
    public final boolean hasDialog() {
        return FragmentHelper.hasVisibleDialog(this);
    }

    /**
     * Used for the back-to-app button: closes the activity only while this fragment is still
     * added, so a click arriving after removal does nothing.
     */
    @Override
    public final void finishActivityIfAdded() {
        if (getActivity() != null && isAdded()) {
            getActivity().finish();
        }
    }

    /**
     * Used when the call ends or the service goes away; it needs only an attached activity, not an
     * added fragment.
     */
    @Override
    public final void finishActivity() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new ActionOnlyCallPresenterImpl(LocalRepository.getInstance(getActivity(), ServiceLocator.getConfig()), getActivity(), this);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        DialogBuilder builder = createBuilder();
        builder.contentLayoutRes = R.layout.ujet_dialog_action_only_call;
        builder.title = getString(R.string.ujet_action_only_call_title, ServiceLocator.getConfig().companyName);
        builder.width = -2;
        // Not cancellable, so the user can leave only through one of the two buttons.
        DialogBuilder dialogBuilder = builder.setCancelable(false);
        dialogBuilder.gravity = Gravity.CENTER;

        Dialog dialog = dialogBuilder.build();

        // The views are looked up on the built dialog, so these calls must follow build().
        menuText = dialog.findViewById(R.id.ujet_menu);

        FancyButton backToAppButton = dialog.findViewById(R.id.back_to_app_button);
        stylePrimaryButton(backToAppButton);
        backToAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onBackToAppClicked();
            }
        });

        FancyButton startNewCallButton = dialog.findViewById(R.id.start_new_call_button);
        styleOutlineButton(startNewCallButton);
        startNewCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onStartNewCallClicked();
            }
        });

        return dialog;
    }

    @Override
    public void onDestroy() {
        // Stopped before the superclass teardown so the service binding is released while the
        // context is still valid.
        presenter.stop();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on each start, so the activity closes if the call ended while the screen was in the
        // background. Posted: the start comes inside the fragment manager's transaction, and the
        // check for a visible dialog runs that manager's pending transactions.
        MainThread.post(presenter::start);
    }

}
