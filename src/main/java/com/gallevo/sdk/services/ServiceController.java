/*
 * Sends start and stop requests to the SDK's trip service and file-upload service as intents that
 * carry an operation code. Each intent also carries the notification provider's class name and,
 * for the idle operation, a notification that is built here. A static flag records that a
 * trip-service start went out. The status queries combine that flag with
 * TripService.isForeground(), so a service that is still coming up counts as active.
 * PermissionUtils.isForegroundServiceRequired() decides between startService and
 * startForegroundService, while stopAll stops the services directly.
 */
package com.gallevo.sdk.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.gallevo.sdk.GallevoNotificationContainer;
import com.gallevo.sdk.GallevoNotificationProvider;
import com.gallevo.sdk.engine.GallevoSharedPreferences;
import com.gallevo.sdk.utilities.ManifestMetadata;
import com.gallevo.sdk.utilities.PermissionUtils;
import com.gallevo.sdk.utilities.SdkLogger;

/**
 * Starts and stops the SDK's services. TripService takes the operation codes 1/2 (in drive),
 * 3 (stop), 4 (maybe in drive) and 5 (idle, notification from the waiting-for-drive provider);
 * FileUploaderService takes 1 (start) and 2 (stop) with the notification to show.
 */
public class ServiceController {
    /**
     * Set by startService after a non-stop request reached the system, and cleared by the stop
     * methods; volatile so that a write on one thread is seen by readers on another.
     */
    private static volatile boolean startPending = false;

    /**
     * Sends the operation to TripService. Returns true when the request went out, so that the
     * caller may wait on GallevoImpl2.teardownLock until the service has handled it.
     */
    public static boolean startService(Context context, int operation) {
        // When the host's manifest turns foreground work off, nothing is sent and the caller sees
        // false, the same as for a failed start.
        if (!isEnabled(context)) {
            return false;
        }
        // The application context keeps the intent and the provider lookup from holding on to an
        // activity or service context.
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, TripService.class).putExtra("calledFrom", operation);
        Class<? extends GallevoNotificationProvider> provider =
                GallevoSharedPreferences.getInstance(appContext).getNotificationProviderClass();
        if (provider != null) {
            intent.putExtra("notificationProviderClassName", provider.getName());
        }
        // Only the idle operation needs a built notification; with no provider stored, operation 5
        // goes out without one.
        if (operation == 5 && provider != null) {
            try {
                // newInstance needs a public no-argument constructor; any failure lands in the
                // catch below and the request is dropped.
                GallevoNotificationContainer container =
                        provider.newInstance().getWaitingForDriveNotificationContainer(appContext);
                // A provider with no waiting-for-drive notification cancels the start, and the
                // caller sees false.
                if (container == null) {
                    return false;
                }
                intent.putExtra("gallevoNotificationId", container.getId());
                intent.putExtra("gallevoNotification", container.getNotification());
            } catch (ReflectiveOperationException e) {
                SdkLogger.error("ServiceController", "startService", "Unable to instantiate GallevoNotificationProvider class");
                return false;
            }
        }
        // The stop operation always goes out as a plain start, so the service is not held to
        // Android's rule that a service started with startForegroundService must soon call
        // startForeground.
        ComponentName started = operation == 3 || !PermissionUtils.isForegroundServiceRequired()
                ? appContext.startService(intent)
                : appContext.startForegroundService(intent);
        // For example, operation 1 accepted gives true, while operation 3 or a null ComponentName
        // (service not found) gives false, so a stop never leaves a start marked pending.
        startPending = started != null && operation != 3;
        SdkLogger.debug("ServiceController", "startService", "TripService operation %d sent: %s", operation, started != null);
        return started != null;
    }

    /** Stops TripService without waiting for it. */
    public static void stopService(Context context) {
        startPending = false;
        startService(context, 3);
    }

    /**
     * Stops all three services through Context.stopService, unlike stopService, which sends
     * operation 3; startPending is cleared first so that isActive turns false at once.
     */
    public static void stopAll(Context context) {
        Context appContext = context.getApplicationContext();
        startPending = false;
        appContext.stopService(new Intent(appContext, TripService.class));
        appContext.stopService(new Intent(appContext, GallevoService.class));
        appContext.stopService(new Intent(appContext, FileUploaderService.class));
    }

    public static boolean isTripServiceRunning() {
        return TripService.isForeground();
    }

    /** A start went out and the service has not yet come to the foreground. */
    public static boolean isServiceRestartPending() {
        // True from a start until TripService reports the foreground; after that,
        // isTripServiceRunning gives the answer.
        return startPending && !TripService.isForeground();
    }

    /**
     * For example, just after startService(context, 1) and before the service reaches the
     * foreground, this is already true.
     */
    public static boolean isActive() {
        return isTripServiceRunning() || isServiceRestartPending();
    }

    /** Foreground work is allowed unless the host's manifest disables it. */
    public static boolean isEnabled(Context context) {
        return ManifestMetadata.isForegroundEnabled(context);
    }

    /** Operation 1 puts FileUploaderService in the foreground, 2 stops it. */
    public static void sendServiceCommand(Context context, int operation, GallevoNotificationContainer container) {
        // The container must not be null, since getId is read without a check; the stop (2)
        // carries the notification too, because from Android 8 on it also goes through
        // startForegroundService.
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, FileUploaderService.class)
                .putExtra("calledFrom", operation)
                .putExtra("gallevoNotificationId", container.getId())
                .putExtra("gallevoNotification", container.getNotification());
        if (PermissionUtils.isForegroundServiceRequired()) {
            appContext.startForegroundService(intent);
        } else {
            appContext.startService(intent);
        }
    }
}
