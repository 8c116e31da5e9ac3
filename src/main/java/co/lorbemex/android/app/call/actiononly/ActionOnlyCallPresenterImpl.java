/*
 * Connects the action-only call screen to its background service and decides whether that screen
 * should stay open. The constructor binds to the service without auto-create, so a connection
 * arrives only if the service is already running. Once connected, the presenter hands itself to
 * the service, which then reports call start, end and failure. start checks the stored call and
 * whether the service runs: with neither it finishes the activity, otherwise it shows any ongoing
 * smart action and the menu name. Every path that closes the screen unbinds first, which also
 * detaches this presenter from the service.
 */
package co.lorbemex.android.app.call.actiononly;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import co.lorbemex.android.common.util.Preconditions;
import co.lorbemex.android.common.util.ProcessUtils;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.enums.RequestType;
import co.lorbemex.android.data.model.Call2;
import co.lorbemex.android.libs.logging.Logger;
import co.lorbemex.android.service.LocalBinder;
import co.lorbemex.android.service.UjetActionOnlyCallService;

final class ActionOnlyCallPresenterImpl implements ServiceConnection, ActionOnlyCallContract.Presenter, ActionOnlyCallListener {
    private final LocalRepository repository;
    private final Context context;
    private final ActionOnlyCallContract.View2 view;

    /**
     * Non-null only between onServiceConnected and the next unbind, and it doubles as the flag
     * saying whether a binding must be released.
     */
    private UjetActionOnlyCallService service;

    ActionOnlyCallPresenterImpl(LocalRepository repository, Context context, ActionOnlyCallContract.View2 view) {
        this.repository = repository;
        this.context = Preconditions.requireNonNullValue(context);
        this.view = Preconditions.requireNonNullValue(view);

        Intent intent = new Intent(context, UjetActionOnlyCallService.class);
        // Flags of 0 omit auto-create, so this never starts the service; it only attaches to one
        // that is already running.
        context.bindService(intent, this, 0);
    }

    /**
     * Safe to call repeatedly: after the first call service is null and the rest is skipped.
     */
    private void unbind() {
        if (service != null) {
            // Clears the service's reference to this presenter before unbinding, so it stops
            // delivering call events to a screen that is going away.
            service.bindCallView(null);
            service = null;

            // unbindService throws when the connection is no longer registered; that case is
            // logged and otherwise ignored.
            try {
                context.unbindService(this);
            } catch (RuntimeException ignored) {
                Logger.log("Skip unbind service");
            }
        }
    }

    private void showOngoingSmartAction() {
        RequestType type = repository.getOngoingSmartAction();
        // Skipped while a dialog is visible, so a start or a call-started event cannot stack a
        // second smart-action dialog over the first.
        if (type != null && !view.hasDialog()) {
            view.showNextScreen(type);
        }
    }

    @Override
    public final void start() {
        // If service is not running or there's no call, we need to finish activity
        Call2 call = repository.getCall();
        if (call == null || !ProcessUtils.isServiceRunning(context, UjetActionOnlyCallService.class)) {
            unbind();
            view.finishActivity();
        } else {
            showOngoingSmartAction();
            view.showMenuName(call.getMenuNames());
        }
    }

    @Override
    public final void stop() {
        unbind();
    }

    @Override
    public final void onBackToAppClicked() {
        view.finishActivityIfAdded();
    }

    @Override
    public final void onStartNewCallClicked() {
        // Unbinding first detaches the presenter, so stopping the service produces no call
        // callbacks to this screen.
        unbind();
        // Stop Service and finish
        if (ProcessUtils.isServiceRunning(context, UjetActionOnlyCallService.class)) {
            Intent intent = new Intent(context, UjetActionOnlyCallService.class);
            context.stopService(intent);
        }

        view.finishActivity();
    }

    /**
     * Call end and call failure both close the screen the same way.
     */
    @Override
    public final void onCallEnded() {
        unbind();
        view.finishActivity();
    }

    @Override
    public final void onCallFailed() {
        unbind();
        view.finishActivity();
    }

    @Override
    public final void onCallStarted() {
        showOngoingSmartAction();
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        LocalBinder binder = (LocalBinder) iBinder;
        // The binder is cast to the local binder, which works only while the service runs in the
        // same process.
        service = (UjetActionOnlyCallService) binder.service;
        service.bindCallView(this);
    }

    /**
     * Called when the service process goes away; the screen closes because nothing is left to
     * report on.
     */
    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        unbind();
        view.finishActivity();
    }
}
