/*
 * Adds only a factory: the dialog, its time and its confirm button all come from
 * ScheduledCallDialogFragment, so changes there affect both screens.
 */
package co.lorbemex.android.app.call.scheduled.confirm;

import co.lorbemex.android.app.call.scheduled.call.ScheduledCallDialogFragment;

/**
 * Confirms the call just scheduled: when it will come (as {@link ScheduledCallDialogFragment}).
 */
public class ScheduleConfirmDialogFragment extends ScheduledCallDialogFragment {

    public static ScheduleConfirmDialogFragment newInstance() {
        return new ScheduleConfirmDialogFragment();
    }
}
