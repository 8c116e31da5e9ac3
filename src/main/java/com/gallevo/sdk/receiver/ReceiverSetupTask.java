/*
 * Setup steps BaseReceiver posts to the TaskRunner when location permission is not recorded as
 * granted. It gives the dispatcher a context if needed, starts the service with code 5 when a
 * restart is pending, and runs the settings check. For the application-context instance it then
 * refreshes permission state, initialises the SDK when no vehicle manager exists and logs
 * power-save mode. Unlike runSetup it calls no handleIntent, since BaseReceiver calls
 * processIntent itself.
 */
package com.gallevo.sdk.receiver;

import android.content.Context;

import com.gallevo.sdk.cdetectorlib.SdkHelpers;
import com.gallevo.sdk.engine.GallevoImpl2;
import com.gallevo.sdk.services.ServiceController;

class ReceiverSetupTask implements Runnable {

    final Context context;
    final Context applicationContext;
    final BaseReceiver receiver;

    ReceiverSetupTask(BaseReceiver receiver, final Context context, Context applicationContext) {
        this.receiver = receiver;
        this.context = context;
        this.applicationContext = applicationContext;
    }

    @Override
    public void run() {
        if (DriveEventDispatcher.isManagerUninitializedOrNull()) {
            DriveEventDispatcher.dispatchContext(context);
        }
        GallevoImpl2 gallevo = GallevoImpl2.getInstance(context);
        boolean serviceRestartPending = ServiceController.isServiceRestartPending();
        // Both a pending restart and an existing instance are required.
        if (serviceRestartPending && gallevo != null) {
            gallevo.startService(context, 5);
        }

        if (gallevo != null) {
            gallevo.getInsurancePeriod().maybeExecuteCompleteSettingsCheck(context, null);
        }
        GallevoImpl2 appGallevo = GallevoImpl2.getInstance(applicationContext);
        if (appGallevo != null) {
            appGallevo.getSettingsManager().onPermissionChanged(applicationContext);
            if (appGallevo.getVehicleManager() == null) {
                appGallevo.initialize();
            }
            SdkHelpers.logPowerSaveModeChange(applicationContext);
        }
    }
}
