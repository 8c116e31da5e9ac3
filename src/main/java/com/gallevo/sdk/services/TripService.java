/*
 * Runs a foreground service whose notification reflects the drive state, driven by operation codes
 * in the start intent. Codes 1, 2 and 4 build a notification from a GallevoNotificationProvider
 * class named in the intent, code 5 uses a notification supplied directly, and code 3 stops the
 * service. The static foreground flag and state field record whether the service is in the
 * foreground and with which drive state. The stop path reads state to choose the notification it
 * shows before stopping, and after a handled request the threads waiting on
 * GallevoImpl2.teardownLock are woken.
 */
package com.gallevo.sdk.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.gallevo.sdk.GallevoNotificationContainer;
import com.gallevo.sdk.GallevoNotificationProvider;
import com.gallevo.sdk.engine.GallevoImpl2;
import com.gallevo.sdk.manager.SdkMonitor;
import com.gallevo.sdk.utilities.ManifestMetadata;
import com.gallevo.sdk.utilities.PermissionUtils;
import com.gallevo.sdk.utilities.SdkLogger;

public class TripService extends Service {

    /**
     * Static, so isForeground can be read without a service instance; set by
     * startForegroundNotification and cleared on stop or destroy.
     */
    private static boolean foreground = false;
    /**
     * Drive state of the current foreground notification, null after a stop; read by the stop
     * path.
     */
    private static DriveState state;

    public static boolean isForeground() { return foreground; }

    /**
     * The scenario when the Android OS destroys the service.
     */
    @Override
    public void onDestroy() {
        foreground = false;
        SdkLogger.debug("TripService", "onDestroy", "Trip Service destroyed.");
        super.onDestroy();
    }

    /**
     * This is called for every start request; the calledFrom extra selects the operation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SdkLogger.debug("TripService", "onStartCommand", "Started Trip Service");
        int notificationId;
        int die = Service.START_STICKY;
        // A null intent means a restart of the sticky service with no request to act on.
        if (intent == null) {
            // service stopped and restarted; take no action.
            return die;
        }

        // When the manifest disables the foreground service, every request is ignored and waiting
        // threads are not notified.
        if (!ManifestMetadata.isForegroundEnabled(this)) {
            SdkLogger.debug("TripService", "onStartCommand", "Start Trip Service called even though it's disabled in manifest");
            return die;
        }

        // Restore service state from intent if available.
        int operation = intent.getIntExtra("calledFrom", -1);
        String notificationProviderClassName = intent.getStringExtra("notificationProviderClassName");

        // Unknown operation codes do nothing beyond the notify below; codes 1 and 2 both show the
        // in-drive notification.
        switch (operation) {
            case 1:
                startForegroundForState(DriveState.IN_DRIVE, notificationProviderClassName);
                break;

            case 2:
                startForegroundForState(DriveState.IN_DRIVE, notificationProviderClassName);
                break;

            case 4:
                startForegroundForState(DriveState.MAYBE_IN_DRIVE, notificationProviderClassName);
                break;

            case 5:
                notificationId = intent.getIntExtra("gallevoNotificationId", -1);
                Notification notification = intent.getParcelableExtra("gallevoNotification");

                // Recorded as IDLE, so a later stop request shows the in-drive notification
                // instead of reusing this one.
                DriveState notificationType = DriveState.IDLE;
                if (ManifestMetadata.isForegroundEnabled(this)) {
                    // Set notification type as idle
                    state = notificationType;

                    // Make TripService go in foreground
                    startForegroundNotification(notificationId, notification);
                } else {
                    SdkLogger.debug("TripService", "startDefaultServiceForeground", "ignoring startForeground call.");
                }
                break;

            case 3:
                // When a foreground service is required, the stop path first calls startForeground
                // with the notification for the last state, or for IN_DRIVE when there was none or
                // it was IDLE, and only then stops.
                if (PermissionUtils.isForegroundServiceRequired()) {
                    DriveState previousState = state;
                    DriveState newState = (previousState == null || previousState == DriveState.IDLE)
                            ? DriveState.IN_DRIVE
                            : previousState;
                    startForegroundForState(newState, notificationProviderClassName);
                }

                // Cleared before stopping so that isForeground reports false at once.
                foreground = false;
                state = null;

                SdkMonitor.getInstance().onTripServiceStopped(this);

                SdkLogger.debug("TripService", "stopTripService", "Stopping trip service");
                // stopSelf(startId) stops the service only if no newer start request has arrived;
                // stopForeground(true) then removes the notification.
                stopSelf(startId);
                stopForeground(true);
                break;
        }

        // wake up threads waiting on the trip service
        synchronized (GallevoImpl2.teardownLock) {
            // Reached for every handled operation, but skipped if startForegroundForState throws;
            // notifyAll needs the lock's monitor.
            GallevoImpl2.teardownLock.notifyAll();
        }
        return die;
    }

    /**
     * FLAG_ONLY_ALERT_ONCE stops repeated calls that update the same notification id from alerting
     * the user again.
     */
    private void startForegroundNotification(int notificationId, Notification notification) {
        foreground = true;
        SdkLogger.debug("TripService", "startServiceForeground", "Making foreground service");

        // make service foreground
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        startForeground(notificationId, notification);
    }

    /**
     * Loads the provider class by name, asks it for the container that matches newState, then goes
     * foreground with that container's notification. A provider that cannot be loaded or
     * instantiated is logged and yields no container. With no usable container or notification it
     * throws IllegalStateException, except for MAYBE_IN_DRIVE when no foreground service is
     * required, which is skipped quietly. IDLE never gets a container here, so it always reaches
     * the throwing default case.
     */
    private void startForegroundForState(DriveState newState, String notificationProviderClassName) {
        if (ManifestMetadata.isForegroundEnabled(this)) {
                GallevoNotificationProvider notificationProvider = null;
                GallevoNotificationContainer notificationContainer = null;
                String callbackMethodName = null;

                if (newState != null) {
                    if (notificationProviderClassName != null) {
                        ClassLoader classloader = getClass().getClassLoader();
                        try {
                            // Class.newInstance needs a public no-argument constructor; any
                            // failure leaves notificationProvider null.
                            Class notificationProviderClass = classloader.loadClass(notificationProviderClassName);
                            try {
                                notificationProvider = (GallevoNotificationProvider) notificationProviderClass.newInstance();
                            } catch (InstantiationException e) {
                            } catch (IllegalAccessException e) {
                            }
                        } catch (ClassNotFoundException e) {
                        }
                    }

                    if (notificationProvider != null) {
                        switch (newState) {
                            case IN_DRIVE:
                                callbackMethodName = "getInDriveNotificationContainer";
                                notificationContainer = notificationProvider.getInDriveNotificationContainer(this);
                                break;

                            case MAYBE_IN_DRIVE:
                                // The maybe-in-drive container is requested only when a foreground
                                // service is required; otherwise it stays null and the quiet skip
                                // below applies.
                                if (PermissionUtils.isForegroundServiceRequired()) {
                                    callbackMethodName = "getMaybeInDriveNotificationContainer";
                                    notificationContainer = notificationProvider.getMaybeInDriveNotificationContainer(this);
                                }
                                break;

                            case IDLE:
                                notificationContainer = null;
                                break;

                            default:
                                SdkLogger.debug("TripService", "getNotificationContainer", "Unsupported notification type: %s",newState.name());
                                notificationContainer = null;
                                break;
                        }

                        // Logged only when the provider was actually asked and returned null; IDLE
                        // never sets a callback name.
                        if (callbackMethodName != null && notificationContainer == null) {
                            SdkLogger.error(
                                    "TripService",
                                    "getNotificationContainer",
                                    "Sdk cannot move into foreground. GallevoNotificationProvider.%s call returns null.",
                                    callbackMethodName
                            );
                        }
                    } else {
                        SdkLogger.error("TripService", "getNotificationContainer", "Unable to instantiate GallevoNotificationProvider class");
                    }
                }


                // state changes only on success, so a failed attempt leaves the previous drive
                // state for the stop path to read.
                if (notificationContainer != null && notificationContainer.getNotification() != null) {
                    // User has provided us with a valid GallevoNotificationContainer
                    state = newState;
                    startForegroundNotification(notificationContainer.getId(), notificationContainer.getNotification());
                } else {
                    // Example: MAYBE_IN_DRIVE without a required foreground service passes
                    // quietly, while IN_DRIVE, IDLE, or MAYBE_IN_DRIVE when one is required all
                    // throw.
                    if (PermissionUtils.isForegroundServiceRequired() || newState != DriveState.MAYBE_IN_DRIVE) {
                        // Can't create notification with the information available
                        // throw an exception
                        switch (newState) {
                            case IN_DRIVE:
                                throw new IllegalStateException(
                                        String.format(
                                                "%s returned null. Can't create foreground notification.",
                                                "getInDriveNotificationContainer"
                                        )
                                );

                            case MAYBE_IN_DRIVE:
                                throw new IllegalStateException(
                                        String.format(
                                                "%s returned null. Can't create foreground notification.",
                                                "getMaybeInDriveNotificationContainer"
                                        )
                                );

                            default:
                                throw new IllegalStateException("Unknown notification type requested " + newState);
                        }
                    }
                    // Otherwise the maybe-in-drive notification is skipped silently
                }
        } else {
            SdkLogger.debug("TripService", "startDefaultServiceForeground", "ignoring startForeground call.");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * IDLE marks a notification supplied directly in the intent rather than built by the provider.
     */
    private enum DriveState {
        MAYBE_IN_DRIVE,
        IN_DRIVE,
        IDLE
    }
}
