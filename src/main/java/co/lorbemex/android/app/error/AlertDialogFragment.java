/*
 * Shows a non-cancelable dialog with a message, an optional title and one confirm button. The two
 * factories differ in the arguments they store: a target fragment and request code with no title,
 * or an error flag that turns the title into the common error string. onCreate reads the arguments
 * before onCreateDialog builds the dialog from the fields, and a missing message dismisses it at
 * once. Results reach the target fragment, when there is one, through onActivityResult.
 */
package co.lorbemex.android.app.error;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import co.lorbemex.android.R;
import co.lorbemex.android.app.dialog.BaseDialogFragment;
import co.lorbemex.android.app.dialog.DialogBuilder;
import co.lorbemex.android.libs.FancyButtons.FancyButton;

/**
 * Single-button alert dialog. Its confirm button reports RESULT_OK to the target fragment, while
 * onDismissRequested reports RESULT_CANCELED.
 */
public class AlertDialogFragment extends BaseDialogFragment {

    private String title;
    private String message;

    /**
     * The result goes to target with requestCode; the null title and false error flag leave the
     * dialog untitled.
     */
    public static AlertDialogFragment newInstanceForTarget(Fragment target, int requestCode, String message) {
        Bundle args = new Bundle();
        args.putString("title", null);
        args.putString("message", message);
        args.putBoolean("error", false);
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setArguments(args);
        dialog.setTargetFragment(target, requestCode);
        return dialog;
    }

    /**
     * No target fragment is set, so confirming or dismissing reports no result and only closes the
     * dialog.
     */
    public static AlertDialogFragment newErrorInstance(String message) {
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putBoolean("error", true);
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onDismissRequested() {
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        }
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            message = args.getString("message");
            // The error flag wins over any title argument.
            title = args.getBoolean("error", false) ? getString(R.string.ujet_common_error)
                    : args.getString("title", null);
        }

        // Without a message there is nothing to show; this also covers absent arguments, since
        // message then stays null.
        if (message == null) {
            dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogBuilder builder = createBuilder();
        builder.contentLayoutRes = R.layout.ujet_dialog_alert;
        builder.title = title;
        builder.gravity = Gravity.CENTER;
        builder.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        Dialog dialog = builder
                .setCancelable(false)
                .build();

        setDescription(message);

        FancyButton confirm = dialog.findViewById(R.id.confirm);
        stylePrimaryButton(confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getTargetFragment() != null) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                }
                dismiss();
            }
        });

        return dialog;
    }
}
