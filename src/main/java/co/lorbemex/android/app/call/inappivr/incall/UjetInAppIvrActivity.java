/*
 * Starts the in-app IVR call service if it is not running, binds to it and shows the call dialog.
 * Once bound the activity sets itself as the service's inAppIvrCall, which is how the service
 * reports the call back; onDestroy passes itself to clearInAppIvrCall and then unbinds. A pending
 * smart action from LocalRepository is shown over the dialog on resume, or when the service asks
 * through tryShowSmartAction.
 */
package co.lorbemex.android.app.call.inappivr.incall;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import co.lorbemex.android.R;
import co.lorbemex.android.app.FragmentHelper;
import co.lorbemex.android.clean.presentation.BaseActivity;
import co.lorbemex.android.common.util.ProcessUtils;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.enums.RequestType;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.service.LocalBinder;
import co.lorbemex.android.service.UjetInAppIvrCallService;

/**
 * The screen of an in-app IVR call (a phone call placed from the app): it shows
 * {@link InAppIvrCallDialogFragment} until the user goes back to the app or the call ends (the
 * service then sends close_sdk). It starts {@link UjetInAppIvrCallService}, which follows the call,
 * and is that service's {@link InAppIvrCallCallback} while bound to it.
 */
public class UjetInAppIvrActivity extends BaseActivity implements InAppIvrCallCallback, ServiceConnection {

    /**
     * Set while bound; null after a disconnect or after the call ended, and then onDestroy does
     * not call the service.
     */
    private UjetInAppIvrCallService service;

    public static void start(Context context) {
        Intent intent = new Intent(context, UjetInAppIvrActivity.class);
        // REORDER_TO_FRONT brings a running instance forward instead of opening a second call
        // screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ujet_activity_main);
        // The service is started only when it is not already running, so a call in progress is not
        // started again.
        if (!ProcessUtils.isServiceRunning(this, UjetInAppIvrCallService.class)) {
            UjetInAppIvrCallService.startService(this);
        }
        // Flags 0 means binding alone does not create the service, which is why it is started just
        // above.
        bindService(new Intent(this, UjetInAppIvrCallService.class), this, 0);
        // The tag check keeps the dialog the fragment manager restored after recreation from being
        // shown twice.
        if (getSupportFragmentManager().findFragmentByTag("InAppIvrCallDialogFragment") == null) {
            InAppIvrCallDialogFragment.newInstance()
                    .show(getSupportFragmentManager(), "InAppIvrCallDialogFragment");
        }
    }

    /** An agent request that came while the screen was away (its notification brought it back). */
    @Override
    protected void onResume() {
        super.onResume();
        tryShowSmartAction();
    }

    @Override
    protected void onDestroy() {
        if (service != null) {
            // Runs only while the service reference is held, so a call that already ended through
            // onCallEnded skips this.
            service.clearInAppIvrCall(this);
            service = null;
        }
        // Unbinding runs whether or not the connection was ever made, matching the bindService
        // call in onCreate.
        unbindService(this);
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is taken as a LocalBinder and its service field is read directly, so the
        // service must run in this process.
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
        // Clearing the reference first means onDestroy, which finish leads to, does not hand this
        // screen back to the service.
        service = null;
        finish();
    }

    /**
     * Shows the pending agent request over the call's dialog while the screen shows and no
     * request shows yet; otherwise the service's smart action handler tells the user of it.
     */
    @Override
    public boolean tryShowSmartAction() {
        Fragment call = getSupportFragmentManager().findFragmentByTag("InAppIvrCallDialogFragment");
        RequestType action = LocalRepository.getInstance(this, ServiceLocator.getConfig()).getOngoingSmartAction();
        // Returns false, leaving the request to the service, when nothing is pending, the call
        // dialog is missing or not added, the screen is not at least started, or a dialog already
        // shows over the call.
        if (action == null || call == null || !call.isAdded()
                || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED) || FragmentHelper.hasVisibleDialog(call)) {
            return false;
        }
        // The call dialog fragment hosts the request's dialog, so it shows over the call screen.
        FragmentHelper.showDialogFragment(call, action);
        return true;
    }
}
