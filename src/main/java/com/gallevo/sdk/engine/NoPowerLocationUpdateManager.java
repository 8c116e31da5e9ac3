/*
 * Registers fused location updates at no-power priority, delivered as broadcasts to
 * NoPowerLocationUpdateReceiver through one cached PendingIntent. The overrides onLocationStarted
 * and onLocationStopping register and remove that intent. Connection changes wake every thread
 * waiting on GallevoImpl2.sessionLock.
 */
package com.gallevo.sdk.engine;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.gallevo.sdk.manager.LocationManager2;
import com.gallevo.sdk.receiver.NoPowerLocationUpdateReceiver;
import com.gallevo.sdk.utilities.PlayApiHelper;
import com.gallevo.sdk.utilities.SdkLogger;

public class NoPowerLocationUpdateManager extends LocationManager2 {

    /**
     * Fixed at construction; setIntervalMillis does not change it.
     */
    private final long intervalMillis;
    private PendingIntent pendingIntent;

    NoPowerLocationUpdateManager(final Context context,
                                 final long intervalMillis) {
        super(context);
        this.intervalMillis = intervalMillis;
    }

    /**
     * Created lazily and reused, so removal targets the same intent that requested updates. The
     * same Intent with request code 0 matches an existing PendingIntent. FLAG_UPDATE_CURRENT keeps
     * that intent while replacing its extras, and FLAG_MUTABLE lets the system fill in the
     * delivered intent.
     */
    private PendingIntent getPendingIntent() {
        if (pendingIntent == null) {
            Intent intent = new Intent(appContext, NoPowerLocationUpdateReceiver.class);
            pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }
        return pendingIntent;
    }

    @Override
    public void teardownLocationUpdates(Context app) {
        teardown();
    }

    @Override
    public void setIntervalMillis(long intervalMillis) {
        // ignore
    }

    @Override
    public void stopLocationUpdates(Context app) {
        requestStop();
    }

    @Override
    public boolean startLocationUpdates(Context app) {
        return resetAndStart();
    }

    @Override
    protected void onLocationStopping() {
        PlayApiHelper.logOnFailure(
                LocationServices.FusedLocationApi
                        .removeLocationUpdates(apiClient, getPendingIntent()),
                "NoPowerLocationUpdateManager:removeLocationUpdates"
        );
        // Cleared after removal so the next start builds a fresh PendingIntent.
        pendingIntent = null;
        SdkLogger.debug("NoPowerLocationUpdateManager", "handleStop", "Stopped noPowerLocation updates");
    }

    @Override
    protected void onConnectionChanged() {
        // notifyAll may only be called while holding the monitor, so it runs inside synchronized
        // on sessionLock, the same lock the waiters hold.
        synchronized (GallevoImpl2.sessionLock) {
            GallevoImpl2.sessionLock.notifyAll();
        }
    }

    @Override
    protected void onLocationStarted() {
        SdkLogger.debug("NoPowerLocationUpdateManager", "handleStart", "%s : connected for noPowerLocation updates", NoPowerLocationUpdateManager.class.getName());

        // No-power priority yields fixes only when other clients request location. Only the
        // fastest interval is set, which caps delivery at once every intervalMillis.
        LocationRequest locationRequest = new LocationRequest()
                .setPriority(LocationRequest.PRIORITY_NO_POWER)
                .setFastestInterval(this.intervalMillis);
        PlayApiHelper.logOnFailure(
                LocationServices.FusedLocationApi
                        .requestLocationUpdates(apiClient, locationRequest,
                                getPendingIntent()),
                "NoPowerLocationUpdateManager.requestActivityUpdates"
        );
    }
}
