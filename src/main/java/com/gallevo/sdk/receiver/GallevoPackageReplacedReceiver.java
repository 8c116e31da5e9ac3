/*
 * Reacts to this app's package being replaced by rechecking SDK setup on the TaskRunner thread,
 * keeping the broadcast open with goAsync and finishing it from the task's execute. The check
 * tears the SDK down when the default intent service or the notification provider is unavailable.
 * When the verbose-logging check on the SDK config fails, it starts the trip service and refetches
 * the config through ConfigFetchCallback; otherwise it marks setup complete.
 */
package com.gallevo.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.cdetectorlib.SdkHelpers;
import com.gallevo.sdk.engine.ScheduledTask;
import com.gallevo.sdk.engine.TaskRunner;
import com.gallevo.sdk.engine.GallevoImpl2;
import com.gallevo.sdk.engine.GallevoSharedPreferences;
import com.gallevo.sdk.services.ServiceController;
import com.gallevo.sdk.utilities.SdkLogger;

public class GallevoPackageReplacedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // A null intent or any other action is ignored without calling goAsync.
        if (intent != null && Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            final BroadcastReceiver.PendingResult pendingResult = goAsync();
            SdkLogger.debug(GallevoPackageReplacedReceiver.class.getSimpleName(),
                    "onReceive",
                    "Received package updated intent");
            TaskRunner.post(context, new ScheduledTask() {

                @Override
                public void run() {
                    checkSdkConfigSchemaVersionAndSetupConnections(
                            GallevoPackageReplacedReceiver.this,
                            context);
                }

                @Override
                public void execute() {
                    pendingResult.finish();
                }
            });
        }
    }

    private void checkSdkConfigSchemaVersionAndSetupConnections(final GallevoPackageReplacedReceiver receiver, final Context context) {
        Context appContext = context.getApplicationContext();
        GallevoImpl2 gallevo = GallevoImpl2.getInstance(appContext);
        // Without an SDK instance nothing is checked, torn down or started.
        if (gallevo == null) {
            return;
        }
        GallevoSharedPreferences zPrefs = gallevo.getPreferences();
        if (!zPrefs.hasDefaultIntentService()) {
            SdkLogger.error(
                    GallevoPackageReplacedReceiver.class.getSimpleName(),
                    "checkSdkConfigSchemaVersionAndSetupConnections",
                    "Unable to instantiate GallevoBroadcastReceiver class. Tearing down the sdk.");
            gallevo.tearDown(context);
        } else if (!zPrefs.isNotificationProviderAllowed(context)) {
            SdkLogger.error(
                    GallevoPackageReplacedReceiver.class.getSimpleName(),
                    "checkSdkConfigSchemaVersionAndSetupConnections",
                    "Unable to instantiate GallevoNotificationProvider class. Tearing down the sdk.");
            gallevo.tearDown(context);
        } else if (!SdkHelpers.isVerboseLogging(zPrefs.getSdkConfig())) {
            SdkLogger.debug(
                    GallevoPackageReplacedReceiver.class.getSimpleName(),
                    "checkSdkConfigSchemaVersionAndSetupConnections",
                    "SdkConfig schema version invalid, starting trip service");
            // The service started here with code 4 is stopped later by SetupCheckTask if no
            // instance or no vehicle manager exists.
            ServiceController.startService(context, 4);
            // ConfigFetchCallback gets the application context and carries the flow on when the
            // launched job reports back.
            gallevo.getDriveSessionManager().launch(new ConfigFetchCallback(receiver, appContext));
        } else {
            gallevo.onSetupComplete();
        }
    }
}
