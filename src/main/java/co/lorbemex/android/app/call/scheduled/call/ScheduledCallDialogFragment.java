/*
 * Builds an alert dialog showing the scheduled time, read from the local repository and formatted
 * by DateUtils.formatTime, with one confirm button. The dialog is built non-cancelable, and
 * confirming finishes the hosting activity. ScheduleConfirmDialogFragment reuses all of this
 * unchanged.
 */
package co.lorbemex.android.app.call.scheduled.call;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;

import androidx.annotation.NonNull;

import java.util.Date;

import co.lorbemex.android.R;
import co.lorbemex.android.app.dialog.BaseDialogFragment;
import co.lorbemex.android.app.dialog.DialogBuilder;
import co.lorbemex.android.common.util.DateUtils;
import co.lorbemex.android.common.util.ViewStyler;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.libs.FancyButtons.FancyButton;

/**
 * Tells the user when the scheduled call will come.
 */
public class ScheduledCallDialogFragment extends BaseDialogFragment {

    public static ScheduledCallDialogFragment newInstance() {
        return new ScheduledCallDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The time is read once, when the dialog is created; a later change to the schedule does
        // not update an open dialog.
        Date date = LocalRepository.getInstance(getActivity(), ServiceLocator.getConfig()).getScheduledDate();
        DialogBuilder builder = createBuilder();
        builder.contentLayoutRes = R.layout.ujet_dialog_alert;
        builder.title = getString(R.string.ujet_schedule_time_title);
        builder.gravity = Gravity.CENTER;
        builder.height = -2;
        Dialog dialog = builder.setCancelable(false).build();
        setDescription(DateUtils.formatTime(date));
        FancyButton confirm = dialog.findViewById(R.id.confirm);
        ViewStyler.applyPrimaryButtonStyle(getUjetTheme(), confirm);
        confirm.setOnClickListener(v -> {
            // getActivity() is null once the fragment is detached, so a late click does nothing.
            if (getActivity() != null) {
                getActivity().finish();
            }
        });
        return dialog;
    }
}
