/*
 * Base for broadcast receivers that move their work off the main thread. onReceive keeps the
 * broadcast open with goAsync and hands a ScheduledTask to ReceiverDispatcher, whose run checks
 * the SDK config and the stored location permission and then picks a path. With permission and a
 * running trip service, ReceiverTask calls runSetup on the TaskRunner. With permission but no
 * running service, the service is started first and ReceiverCallback calls runSetup. Without
 * permission, ReceiverSetupTask is posted and processIntent is called directly. runSetup prepares
 * the SDK, works out whether the detector counts as running and passes that to handleIntent, which
 * subclasses supply along with processIntent.
 */
package com.gallevo.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.cdetectorlib.SdkHelpers;
import com.gallevo.sdk.engine.ScheduledTask;
import com.gallevo.sdk.engine.TaskRunner;
import com.gallevo.sdk.engine.GallevoImpl2;
import com.gallevo.sdk.engine.GallevoSharedPreferences;
import com.gallevo.sdk.manager.PartialTripFixer;
import com.gallevo.sdk.services.ServiceController;

public abstract class BaseReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // goAsync lets the work outlive onReceive; the matching finish is called only from the
        // task's execute below, so the broadcast stays open until the dispatcher calls it.
        final BroadcastReceiver.PendingResult pendingResult = goAsync();
        final Context appContext = context.getApplicationContext();
        ReceiverDispatcher.post(appContext, new ScheduledTask() {

            @Override
            public void run() {
                Context applicationContext = appContext.getApplicationContext();
                GallevoSharedPreferences zPrefs = GallevoSharedPreferences.getInstance(applicationContext);
                // Work goes on only when isVerboseLogging is true for the stored SDK config;
                // otherwise run returns and the intent is never handled.
                if (!SdkHelpers.isVerboseLogging(zPrefs.getSdkConfig())) {
                    return;
                }
                GallevoSharedPreferences zdSharedPreferences =
                        GallevoSharedPreferences.getInstance(appContext);
                if (zdSharedPreferences.isLocationPermissionGranted()) {
                    // With the trip service already up, setup and intent handling go straight to
                    // the TaskRunner thread through ReceiverTask.
                    if (ServiceController.isTripServiceRunning()) {
                        TaskRunner.post(applicationContext, new ReceiverTask(
                                BaseReceiver.this,
                                applicationContext,
                                intent));
                    } else {
                        // The trip service is started with code 4 before ReceiverCallback is
                        // posted; that callback's execute stops it again if no instance or no
                        // vehicle manager exists.
                        ServiceController.startService(applicationContext, 4);
                        TaskRunner.post(appContext, new ReceiverCallback(
                                BaseReceiver.this,
                                applicationContext,
                                intent));
                    }
                } else {
                    // Run the setup steps on the task thread and handle the intent right away
                    TaskRunner.post(appContext, new ReceiverSetupTask(
                            BaseReceiver.this,
                            appContext,
                            applicationContext));
                    BaseReceiver.this.processIntent(applicationContext, intent);
                }
            }

            @Override
            public void execute() {
                // Releases the pending result taken in onReceive; without this call the
                // asynchronous broadcast is never finished.
                pendingResult.finish();
            }

        });
    }

    /**
     * On the TaskRunner looper this checks for an SDK instance that has a vehicle manager; on any
     * other thread it asks ServiceController whether the trip service runs.
     */
    protected boolean isTripServiceActive(final Context context) {
        if (Looper.myLooper() == TaskRunner.getLooper()) {
            GallevoImpl2 gallevo = GallevoImpl2.getInstance(context);
            return (gallevo != null) && (gallevo.getVehicleManager() != null);
        }
        return ServiceController.isTripServiceRunning();
    }

    /**
     * Shared setup run by ReceiverTask and ReceiverCallback: gives the dispatcher a context if
     * needed, runs the settings check, handles partial trips, refreshes permission state,
     * initialises the SDK when it lacks a vehicle manager, then calls handleIntent with the
     * detector state.
     */
    static void runSetup(BaseReceiver receiver, final Context context, Intent intent) {
        if (DriveEventDispatcher.isManagerUninitializedOrNull()) {
            DriveEventDispatcher.dispatchContext(context);
        }
        // Skipped when getInstance returns null, as in the check two lines below.
        GallevoImpl2 settingsCheckInstance = GallevoImpl2.getInstance(context);
        if (settingsCheckInstance != null) {
            settingsCheckInstance.getInsurancePeriod().maybeExecuteCompleteSettingsCheck(context, null);
        }
        PartialTripFixer.handlePartialTripOnProcessStart(context);
        GallevoImpl2 gallevo = GallevoImpl2.getInstance(context);
        if (gallevo != null) {
            gallevo.getSettingsManager().onPermissionChanged(context);
            // initialize is called only while the instance has no vehicle manager.
            if (gallevo.getVehicleManager() == null) {
                gallevo.initialize();
            }
            SdkHelpers.logPowerSaveModeChange(context);
        }
        GallevoSharedPreferences zPrefs = GallevoSharedPreferences.getInstance(context);
        // Read after the setup steps above, so on the TaskRunner looper it reflects whether a
        // vehicle manager exists at this point.
        boolean isServiceRunning = receiver.isTripServiceActive(context);
        GallevoDriveDetectionMode driveDetectionMode = zPrefs.getDriveDetectionMode();
        if (driveDetectionMode == GallevoDriveDetectionMode.AUTO_OFF) {
            // In AUTO_OFF mode the intent is handled as if the detector were running once fine
            // location is granted and the location permission pref is set
            if (-1 != context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION")
                    && zPrefs.isLocationPermissionGranted()) {
                isServiceRunning = true;
            }
        }
        receiver.handleIntent(context, intent, isServiceRunning);
    }

    /**
     * Called from onReceive's task when location permission is not recorded as granted; it gets no
     * detector state.
     */
    protected abstract void processIntent(Context context, Intent intent);

    /**
     * Called at the end of runSetup with detectorRunning true when the trip machinery is active,
     * or in AUTO_OFF mode with fine location granted.
     */
    protected abstract void handleIntent(Context context, Intent intent, boolean detectorRunning);
}
