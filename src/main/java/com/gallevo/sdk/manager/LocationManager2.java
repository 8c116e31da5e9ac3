package com.gallevo.sdk.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.gallevo.sdk.engine.LocalBroadcaster;
import com.gallevo.sdk.engine.TaskRunner;
import com.gallevo.sdk.utilities.PermissionUtils;
import com.gallevo.sdk.utilities.PlayApiHelper;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;
import com.gallevo.sdk.utilities.SdkUtils;

/**
 * Owns one GoogleApiClient for location; apiClient null means stopped, non-null with connected
 * false means connecting.
 */
public abstract class LocationManager2
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        TripLifecycle {
    protected GoogleApiClient apiClient;
    private boolean stopPending;
    protected boolean connected;
    protected Context appContext;

    protected LocationManager2(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Clears any pending stop and creates and connects the client if there is none yet.
     */
    protected boolean resetAndStart() {
        stopPending = false;
        return startUpdates();
    }

    /**
     * While the client is still connecting the stop is kept pending; without a client one is
     * started first; with a connected client the client is stopped.
     */
    protected void requestStop() {
        // A stop during connecting is deferred; onConnected replays it once connected is set.
        if (apiClient != null && !connected) {
            stopPending = true;
        } else if (apiClient == null) {
            if (resetAndStart()) {
                // Recurses only after a client was created, so the next pass takes the pending
                // branch and cannot loop.
                requestStop();
            }
        } else {
            stopUpdates();
        }
    }

    protected void teardown() {
        // Connects synchronously only without location permission returning early; afterwards the
        // client is always stopped.
        if (apiClient == null || !connected) {
            if (!PermissionUtils.hasLocationPermission(appContext)) {
                return;
            }
            SdkLogger.debug("LocationManager", "teardown", "Blocking connect for Location Updates",
                    new Object[0]);
            if (apiClient == null) {
                apiClient = new GoogleApiClient.Builder(appContext)
                        .addApi(LocationServices.API)

                        .build();
            }

            apiClient.blockingConnect();
        }

        stopUpdates();
    }

    static void startOrConnect(LocationManager2 lm) {
        if (lm.apiClient != null) {
            lm.apiClient.connect();
        } else {
            lm.startUpdates();
        }
    }

    @Override
    public final void onConnected(final Bundle bundle) {
        TaskRunner.post(appContext, new Runnable() {
            @Override
            public void run() {
                // The client may have been stopped or replaced between the callback and this
                // posted task.
                if (apiClient == null) {
                    return;
                }
                if (!apiClient.isConnected()) {
                    return;
                }
                SdkLogger.debug("LocationManager$1", "run",
                        "%s : connected for location updates", new Object[]{getClass().getName()});
                LocationManager2.this.onLocationStarted();
                // Set on the task runner thread so stopUpdates and requestStop see a consistent
                // state.
                connected = true;
                if (stopPending) {
                    stopPending = false;
                    requestStop();
                }
            }
        });
        onConnectionChanged();
    }

    @Override
    public final void onConnectionFailed(final ConnectionResult connectionResult) {
        TaskRunner.post(appContext, new Runnable() {
            @Override
            public void run() {
                SdkLogger.debug("LocationManager$3", "run",
                        "%s : Connection to Location client failed: %s",
                        new Object[]{getClass().getName(), connectionResult.toString()});
                new RuntimeException(getClass().getName()
                        + ":LocationClient Connection Failed : " + connectionResult.toString());
                stopUpdates();
                // With a pending stop no reconnect is scheduled; otherwise a reconnect is
                // attempted after 60,000 ms (one minute).
                if (stopPending) {
                    stopPending = false;
                    return;
                }
                TaskRunner.postDelayed(appContext, new LocationConnectTask(LocationManager2.this),
                        60000L);
            }
        });
        onConnectionChanged();
    }

    @Override
    public final void onConnectionSuspended(final int cause) {
        TaskRunner.post(appContext, new Runnable() {
            @Override
            public void run() {
                PlayApiHelper.onConnectionSuspended(appContext, "LocationClient",
                        SdkClock.getCurrentTime(), cause);
            }
        });
    }

    private void stopUpdates() {
        // State is mutated only on the SDK thread; posted callbacks rely on this.
        SdkUtils.assertOnMainLooper();

        if (apiClient == null) {
            return;
        } else if (apiClient.isConnected()) {
            // Subclasses are notified only when a connected client is torn down.
            onLocationStopping();
        }

        apiClient.disconnect();
        apiClient = null;
        connected = false;
        SdkLogger.debug("LocationManager", "doStop", "Stopping Location Updates", new Object[0]);
    }

    /**
     * @return true if a new client was created and is connecting.
     */
    private boolean startUpdates() {
        SdkUtils.assertOnMainLooper();

        if (apiClient != null) {
            return false;
        }

        boolean granted = PermissionUtils.hasLocationPermission(appContext);

        // The permission state is broadcast on every start attempt, even when denied.
        Intent intent = new Intent("com.gallevo.sdk.LOCATION_PERMISSION");
        intent.putExtra("LOCATION_PERMISSION_STATE_EXTRA_KEY", granted);
        LocalBroadcaster.getInstance(appContext).send(intent);

        if (!granted) {
            return false;
        }

        apiClient = new GoogleApiClient.Builder(appContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        apiClient.connect();
        SdkLogger.debug("LocationManager", "doStart", "Connecting for Location Updates.",
                new Object[0]);
        return true;
    }

    /**
     * Called right before a connected client is disconnected.
     */
    protected abstract void onLocationStopping();

    /**
     * Called once the client has connected.
     */
    protected abstract void onLocationStarted();

    /**
     * Called after a connection result has been handed to the task runner.
     */
    protected abstract void onConnectionChanged();
}
