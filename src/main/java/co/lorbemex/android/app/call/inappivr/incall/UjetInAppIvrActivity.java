package co.lorbemex.android.app.call.inappivr.incall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import co.lorbemex.android.R;
import co.lorbemex.android.clean.presentation.BaseActivity;
import co.lorbemex.android.common.util.ProcessUtils;
import co.lorbemex.android.service.UjetInAppIvrCallService;

/**
 * The screen of an in-app IVR call (a phone call placed from the app): it shows
 * {@link InAppIvrCallDialogFragment} until the user goes back to the app or the call ends (the
 * service then sends close_sdk). It starts {@link UjetInAppIvrCallService}, which follows the call.
 */
public class UjetInAppIvrActivity extends BaseActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, UjetInAppIvrActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ujet_activity_main);
        if (!ProcessUtils.isServiceRunning(this, UjetInAppIvrCallService.class)) {
            UjetInAppIvrCallService.startService(this);
        }
        if (getSupportFragmentManager().findFragmentByTag("InAppIvrCallDialogFragment") == null) {
            InAppIvrCallDialogFragment.newInstance()
                    .show(getSupportFragmentManager(), "InAppIvrCallDialogFragment");
        }
    }
}
