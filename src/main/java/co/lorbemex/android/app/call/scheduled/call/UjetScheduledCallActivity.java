/*
 * Hosts ScheduledCallDialogFragment over the ujet_activity_main layout. start adds
 * FLAG_ACTIVITY_NEW_TASK, which Android requires when the Context is not an activity.
 */
package co.lorbemex.android.app.call.scheduled.call;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import co.lorbemex.android.R;
import co.lorbemex.android.clean.presentation.BaseActivity;

/**
 * Shown when a scheduled call is still to come: {@link ScheduledCallDialogFragment}.
 */
public class UjetScheduledCallActivity extends BaseActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, UjetScheduledCallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ujet_activity_main);
        // After recreation, such as a rotation, the fragment manager restores the dialog under
        // this tag, so a new one is added only when none exists.
        if (getSupportFragmentManager().findFragmentByTag("ScheduledCallDialogFragment") == null) {
            ScheduledCallDialogFragment.newInstance()
                    .show(getSupportFragmentManager(), "ScheduledCallDialogFragment");
        }
    }
}
