/*
 * Builds the dialog shown during an in-app IVR call: the title names the company from the config,
 * the menu text is replaced by the waiting description, the shared layout's start-new-call button
 * is hidden, and the back-to-app button finishes the host activity.
 */
package co.lorbemex.android.app.call.inappivr.incall;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import co.lorbemex.android.R;
import co.lorbemex.android.app.dialog.BaseDialogFragment;
import co.lorbemex.android.app.dialog.DialogBuilder;
import co.lorbemex.android.common.util.ViewStyler;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.libs.FancyButtons.FancyButton;

/**
 * Shown while the user is on an in-app IVR phone call: who the call is with, and a way back to
 * the app.
 */
public class InAppIvrCallDialogFragment extends BaseDialogFragment {

    public static InAppIvrCallDialogFragment newInstance() {
        return new InAppIvrCallDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogBuilder builder = createBuilder();
        builder.contentLayoutRes = R.layout.ujet_dialog_action_only_call;
        builder.title = getString(R.string.ujet_action_only_call_title, ServiceLocator.getConfig().companyName);
        builder.width = -2;
        builder.gravity = Gravity.CENTER;
        // Not cancelable, so back presses and outside taps leave it open; the back-to-app button
        // is the way out.
        Dialog dialog = builder.setCancelable(false).build();

        TextView menu = dialog.findViewById(R.id.ujet_menu);
        menu.setText(R.string.ujet_call_waiting_description);
        FancyButton backToApp = dialog.findViewById(R.id.back_to_app_button);
        ViewStyler.applyPrimaryButtonStyle(getUjetTheme(), backToApp);
        backToApp.setOnClickListener(v -> {
            // When the fragment is detached getActivity is null, and the tap then does nothing.
            if (getActivity() != null) {
                getActivity().finish();
            }
        });
        // The layout is shared with another dialog, so its start-new-call button is hidden here.
        dialog.findViewById(R.id.start_new_call_button).setVisibility(View.GONE);
        return dialog;
    }
}
