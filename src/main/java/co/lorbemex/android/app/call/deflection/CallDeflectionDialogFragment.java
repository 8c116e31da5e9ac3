/*
 * Builds a centered dialog with one button per deflection channel, each shown only when the
 * CallDeflection from the arguments enables it. A tap hands RESULT_OK, the menu id, the channel's
 * enum name and optional data straight to the target fragment's onActivityResult, then dismisses.
 * Everything comes from the arguments that newInstance sets, so the dialog is rebuilt the same way
 * after recreation.
 */
package co.lorbemex.android.app.call.deflection;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import co.lorbemex.android.R;
import co.lorbemex.android.app.dialog.BaseDialogFragment;
import co.lorbemex.android.app.dialog.DialogBuilder;
import co.lorbemex.android.common.util.ViewStyler;
import co.lorbemex.android.data.model.CallDeflection;
import co.lorbemex.android.data.model.DeflectionChannel;
import co.lorbemex.android.libs.FancyButtons.FancyButton;

/**
 * Offers other ways to get help during a long wait (the channels that the deflection enables):
 * the choice goes back to the target with request code 1 and the extras deflection_menu,
 * deflection_type and deflection_data.
 */
public class CallDeflectionDialogFragment extends BaseDialogFragment {

    /**
     * Read from the arguments in onCreateDialog and copied into every result, so the target knows
     * which menu the choice belongs to.
     */
    private int menuId;
    private CallDeflection deflection;

    public static CallDeflectionDialogFragment newInstance(Fragment target, int menuId, CallDeflection deflection) {
        CallDeflectionDialogFragment fragment = new CallDeflectionDialogFragment();
        Bundle args = new Bundle();
        args.putInt("deflection_menu", menuId);
        args.putParcelable("deflection", deflection);
        fragment.setArguments(args);
        // The request code 1 is what getTargetRequestCode returns when a result is sent.
        fragment.setTargetFragment(target, 1);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        menuId = requireArguments().getInt("deflection_menu");
        // requireArguments throws when no arguments were set, so instances must come from
        // newInstance.
        deflection = requireArguments().getParcelable("deflection");
        DialogBuilder builder = createBuilder();
        builder.contentLayoutRes = R.layout.ujet_dialog_call_deflection;
        builder.gravity = Gravity.CENTER;
        builder.height = -2;
        Dialog dialog = builder.setTitle(R.string.ujet_call_waiting_description).setDismissOnExit().build();
        bind(dialog.findViewById(R.id.deflection_email), deflection.isEmailEnabled(), DeflectionChannel.EMAIL, null);
        // Only the phone channel carries data, the deflection's phone number; every other channel
        // sends a null deflection_data extra.
        bind(dialog.findViewById(R.id.deflection_phone), deflection.isPhoneEnabled(), DeflectionChannel.PHONE,
                deflection.getPhoneNumber());
        bind(dialog.findViewById(R.id.deflection_voicemail), deflection.isVoicemailEnabled(), DeflectionChannel.VOICEMAIL, null);
        bind(dialog.findViewById(R.id.deflection_scheduled_call), deflection.isScheduledCallEnabled(),
                DeflectionChannel.SCHEDULED_CALL, null);
        return dialog;
    }

    private void bind(FancyButton button, boolean enabled, final DeflectionChannel channel, final String data) {
        // Disabled channels are GONE instead of hidden, so they take no space in the dialog.
        button.setVisibility(enabled ? View.VISIBLE : View.GONE);
        ViewStyler.applyOutlineButtonStyle(getUjetTheme(), button);
        button.setOnClickListener(v -> {
            Fragment target = getTargetFragment();
            // Without a target fragment the choice is dropped, but the dialog still dismisses.
            if (target != null) {
                target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent()
                        .putExtra("deflection_menu", menuId)
                        .putExtra("deflection_type", channel.name())
                        .putExtra("deflection_data", data));
            }
            dismiss();
        });
    }
}
