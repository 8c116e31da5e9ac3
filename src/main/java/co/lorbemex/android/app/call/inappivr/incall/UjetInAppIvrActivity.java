package co.lorbemex.android.app.call.inappivr.incall;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import co.lorbemex.android.R;
import co.lorbemex.android.clean.presentation.BaseActivity;
import co.lorbemex.android.common.util.ProcessUtils;
import co.lorbemex.android.service.LocalBinder;
import co.lorbemex.android.service.UjetInAppIvrCallService;

/**
 * The screen of an in-app IVR call (a phone call placed from the app): it shows
 * {@link InAppIvrCallDialogFragment} until the user goes back to the app or the call ends (the
 * service then sends close_sdk). It starts {@link UjetInAppIvrCallService}, which follows the call,
 * and is that service's {@link InAppIvrCallCallback} while bound to it.
 */
public class UjetInAppIvrActivity extends BaseActivity implements InAppIvrCallCallback, ServiceConnection {

    private UjetInAppIvrCallService service;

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
        bindService(new Intent(this, UjetInAppIvrCallService.class), this, 0);
        if (getSupportFragmentManager().findFragmentByTag("InAppIvrCallDialogFragment") == null) {
            InAppIvrCallDialogFragment.newInstance()
                    .show(getSupportFragmentManager(), "InAppIvrCallDialogFragment");
        }
    }

    @Override
    protected void onDestroy() {
        if (service != null) {
            service.clearInAppIvrCall(this);
            service = null;
        }
        unbindService(this);
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = (UjetInAppIvrCallService) ((LocalBinder<?>) binder).service;
        service.inAppIvrCall = this;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    /** The dialog already tells the user that the call is under way. */
    @Override
    public void onCallReady() {
    }

    @Override
    public void onCallEnded() {
        service = null;
        finish();
    }

    /** The service's smart action handler shows agent requests. */
    @Override
    public boolean tryShowSmartAction() {
        return false;
    }
}
