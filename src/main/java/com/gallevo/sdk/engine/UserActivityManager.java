/*
 * Drives Google Play activity recognition through a GoogleApiClient and delivers results as
 * broadcasts to UserActivityReceiver. Three flags hold the state: updatesActive means updates are
 * wanted, updatesRequested means the request went out on a connected client, and stopPending means
 * a stop arrived mid-connection. A start builds a client and connects; onConnected then posts to
 * the TaskRunner thread to request updates and replays any pending stop. A connection failure
 * disconnects and schedules a reconnect 60 seconds later through ActivityRestartTask, and both
 * connection callbacks notify waiters on GallevoImpl2.connectionLock.
 */
package com.gallevo.sdk.engine;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.gallevo.sdk.manager.SettingsPolicy;
import com.gallevo.sdk.receiver.UserActivityReceiver;
import com.gallevo.sdk.utilities.PermissionUtils;
import com.gallevo.sdk.utilities.PlayApiHelper;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;
import com.gallevo.sdk.utilities.SdkUtils;

/**
 * Starts and stops activity recognition updates through Google Play services.
 */
public class UserActivityManager implements
            GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
            SettingsPolicy {
    /**
     * Set by a start and by a stop that must first connect; cleared by a stop, by teardown, or
     * when onConnected finds no connected client.
     */
    private boolean updatesActive = false;
    /**
     * True only after requestActivityUpdates was issued; disconnectClient resets it.
     */
    private boolean updatesRequested;

    /**
     * Records that stopActivityUpdates arrived while a connection was still in progress, so it is
     * replayed once connected.
     */
    private boolean stopPending;
    private GoogleApiClient googleApiClient;
    private PendingIntent pendingIntent;

    private Context context;

    public UserActivityManager(Context context) {
        // The application context is kept, so the manager does not hold on to the caller's
        // context.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        TaskRunner.post(context, new Runnable() {
            @Override
            public void run() {
                // The client may have been cleared or disconnected between the callback and this
                // task running, so updates are marked inactive instead of requested.
                if (googleApiClient == null) {
                    updatesActive = false;
                    return;
                }
                if (!googleApiClient.isConnected()) {
                    updatesActive = false;
                    return;
                }

                SdkLogger.debug("UserActivityManager$1", "run", "Connected for activity updates");
                // Asks for activity results every 60000 ms through the broadcast intent; a failed
                // request is only logged.
                PlayApiHelper.logOnFailure(
                        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
                                googleApiClient,
                                60000,
                                getPendingIntent()),
                                "UserActivityManager.requestActivityUpdates");
                updatesRequested = true;

                // A deferred stopActivityUpdates now sees updatesRequested true, so it disconnects
                // instead of deferring again.
                if (stopPending) {
                    stopPending = false;
                    stopActivityUpdates(context);
                }

            }
        });
        // Wake threads waiting for the connection result
        Object connectionLock = GallevoImpl2.connectionLock;
        // Waiters are woken as soon as the callback fires, before the posted request has run.
        synchronized (connectionLock) {
            connectionLock.notifyAll();
        }
    }

    @Override
    public void onConnectionFailed(final ConnectionResult cause) {
        TaskRunner.post(context, new Runnable() {
            @Override
            public void run() {
                String className = getClass().getName();
                SdkLogger.debug("UserActivityManager$3", "run",
                className + ": Connection to UserActivity services failed: " + cause.toString());
                new RuntimeException("Activity Detector Connection Failed - " + cause
                        .toString());
                // Disconnecting first leaves googleApiClient null, which restartIfPending requires
                // before it reconnects.
                disconnectClient();
                // A pending stop means the caller asked to stop, so no retry is scheduled after a
                // failure.
                if (stopPending) {
                    stopPending = false;
                    return;
                }
                // Schedules a reconnect attempt 60000 ms after each failure, repeating after every
                // failure while updates stay wanted.
                scheduleRetry(UserActivityManager.this);
            }
        });
        // Wake threads waiting for the connection result
        Object connectionLock = GallevoImpl2.connectionLock;
        synchronized (connectionLock) {
            connectionLock.notifyAll();
        }
    }

    @Override
    public void onConnectionSuspended(final int cause) {
        TaskRunner.post(context, new Runnable() {
            @Override
            public void run() {
                // Suspension is only reported to PlayApiHelper; the client and the flags are left
                // as they are.
                PlayApiHelper.onConnectionSuspended(context, "UserActivityClient",
                        SdkClock.getCurrentTime(),
                        cause);
            }
        });
    }

    static void scheduleRetry(UserActivityManager manager) {
        TaskRunner.postDelayed(manager.context,
                new ActivityRestartTask(manager),
                60000L);
    }

    static void restartIfPending(UserActivityManager manager) {
        // Reconnects only if updates are still wanted and no client exists, so a teardown or a
        // start that already built a client makes the retry a no-op.
        if (manager.updatesActive && manager.googleApiClient == null) {
            manager.startConnecting();
        }
    }

    /**
     * Builds a new client registered for both callbacks, starts an asynchronous connect, and
     * always returns true.
     */
    private boolean startConnecting() {
        SdkUtils.assertOnMainLooper();
        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        googleApiClient.connect();
        SdkLogger.debug("UserActivityManager", "doStartActivityUpdates",
                "Connecting for Activity Updates");
        return true;
    }

    @Override
    public boolean startActivityUpdates(Context context) {
        if (!PermissionUtils.hasActivityPermission(context)) {
            SdkLogger.debug("UserActivityManager", "startActivityUpdates",
                    "Activity permission denied, cannot start updates");
            return false;
        }
        // While a client exists, a second start is refused. If a stop was pending, it is cancelled
        // instead, so the connection in progress goes on to request updates, yet false is still
        // returned.
        if (googleApiClient != null) {
            if (!stopPending) {
                SdkLogger.debug("UserActivityManager", "startActivityUpdates",
                        "Cannot start activity updates without stopping them.");
                return false;
            } else {
                stopPending = false;
                return false;
            }
        }

        // Marking updates as wanted before connecting lets restartIfPending reconnect after a
        // failed connection.
        updatesActive = true;
        stopPending = false;
        return startConnecting();
    }

    @Override
    public void teardownActivityUpdates(Context context) {
        // Without a client, or before the request went out, a connected client is needed so
        // disconnectClient can remove updates registered earlier with the same intent.
        if (googleApiClient == null || !updatesRequested) {
            if (!PermissionUtils.hasActivityPermission(this.context)) {
                SdkLogger.debug("UserActivityManager", "teardownActivityUpdates",
                        "Activity permission denied, cancelling pending intent.");
                // FLAG_NO_CREATE returns the matching existing broadcast intent or null, so this
                // cancels earlier registrations without creating a new intent.
                PendingIntent cancelIntent = PendingIntent.getBroadcast(
                    this.context, 0, new Intent(this.context, UserActivityReceiver.class),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
                if (cancelIntent != null) {
                    cancelIntent.cancel();
                } else {
                    SdkLogger.debug("UserActivityManager", "teardownActivityUpdates",
                            "No pending intent found for cancelling updates.");
                }
                updatesActive = false;
                updatesRequested = false;
                pendingIntent = null;
                googleApiClient = null;
                return;
            }

            if (googleApiClient == null) {
                // This client has no callbacks, so connecting it does not trigger the request in
                // onConnected.
                googleApiClient = new GoogleApiClient.Builder(this.context)
                        .addApi(ActivityRecognition.API)
                        .build();
            }
            SdkLogger.debug("UserActivityManager", "teardownActivityUpdates",
                    "Blocking connect for Activity Updates");
            // Blocks the calling thread until the connection attempt ends.
            googleApiClient.blockingConnect();
        }
        updatesActive = false;
        disconnectClient();
    }

    @Override
    public void stopActivityUpdates(Context context) {
        // A start is still connecting, so the stop is deferred and replayed from onConnected once
        // the request has gone out.
        if (updatesActive && !updatesRequested) {
            stopPending = true;
            return;
        }

        if (googleApiClient == null) {
            if (!PermissionUtils.hasActivityPermission(context)) {
                SdkLogger.debug("UserActivityManager", "stopActivityUpdates",
                        "Activity permission denied, cancelling pending intent to stop updates.");
                PendingIntent cancelIntent = PendingIntent.getBroadcast(
                    this.context, 0, new Intent(this.context, UserActivityReceiver.class),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
                if (cancelIntent != null) {
                    cancelIntent.cancel();
                } else {
                    SdkLogger.debug("UserActivityManager", "stopActivityUpdates",
                            "No pending intent found for cancelling updates.");
                }
                updatesActive = false;
                pendingIntent = null;
                updatesRequested = false;
                return;
            }

            // With no client, a connection is started and this call is replayed from onConnected
            // as a pending stop.
            stopPending = true;
            // Example: a stop with no client and permission granted sets both flags and connects;
            // onConnected requests updates and calls stop again, and now updatesRequested is true,
            // so it reaches disconnectClient, which removes updates for the shared intent.
            updatesActive = true;
            startConnecting();
            return;
        }
        updatesActive = false;
        disconnectClient();
    }

    private void disconnectClient() {
        if (googleApiClient == null) {
            return;
        }
        SdkUtils.assertOnMainLooper();
        // removeActivityUpdates is sent only on a connected client; either way the client is
        // disconnected and all request state is reset, so later starts begin fresh.
        if (googleApiClient.isConnected()) {
            PlayApiHelper.logOnFailure(
                ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(
                    googleApiClient,
                    getPendingIntent()),
                "UserActivityManager.removeActivityUpdates");
        }
        googleApiClient.disconnect();
        googleApiClient = null;
        pendingIntent = null;
        updatesRequested = false;
        SdkLogger.debug("UserActivityManager", "doStopActivityUpdates",
                "Stopped Activity Updates");
    }

    /**
     * Get a PendingIntent to be sent for each activity detected.
     */
    private PendingIntent getPendingIntent() {
        // Request code 0 and the UserActivityReceiver intent match the FLAG_NO_CREATE lookups in
        // stop and teardown, so those lookups find this intent; FLAG_UPDATE_CURRENT keeps an
        // existing one while updating its extras.
        if (pendingIntent == null) {
            pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, UserActivityReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }
        return pendingIntent;
    }
}
