/*
 * Turns passive location updates into trip-start guesses when drive detection is AUTO_ON with the
 * FallbackNoPowerLocation mode. Each fresh fix from a LocationResult intent goes through a
 * GpsStreamFilter, whose EstimatedSpeedListener builds a GPS point with an estimated speed and
 * calls checkForTripStart. That method keeps a RecentGpsBuffer and, when displacement and enough
 * fast points agree, records a MAYBE_IN_DRIVE transition, either at once on the TaskRunner thread
 * or after starting the trip service. The filter, the buffer and the last fix time are fields of
 * the receiver instance.
 */
package com.gallevo.sdk.receiver;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.LocationResult;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.cdetectorlib.SdkHelpers;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.engine.ActivityTransition;
import com.gallevo.sdk.engine.DetectionMode;
import com.gallevo.sdk.engine.DetectionState;
import com.gallevo.sdk.engine.RecentGpsBuffer;
import com.gallevo.sdk.engine.TaskRunner;
import com.gallevo.sdk.engine.TripStartReason;
import com.gallevo.sdk.engine.GallevoImpl2;
import com.gallevo.sdk.engine.GallevoSharedPreferences;
import com.gallevo.sdk.services.ServiceController;
import com.gallevo.sdk.utilities.GpsStreamFilter;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;
import com.gallevo.sdk.utilities.SdkUtils;

import java.util.Iterator;

public class NoPowerLocationUpdateReceiver extends BaseReceiver {

    /**
     * The buffer's maximum distance must exceed this before speeds are counted.
     */
    private static final double DISPLACEMENT_THRESHOLD = 500;
    /**
     * Estimated speed, compared with >=, at which a point counts as fast.
     */
    private static final float HIGH_SPEED_THRESHOLD_MPS = 4.0F;
    /**
     * The count must exceed this, so at least three fast points are needed.
     */
    private static final int HIGH_SPEED_POINTS_COUNT_THRESHOLD = 2;
    /**
     * Set from each handled intent and read later by checkForTripStart, startDetection and
     * NoPowerCallback.
     */
    Context appContext;
    private RecentGpsBuffer gpsTrack;
    private GpsStreamFilter locationProcessor;
    /**
     * Wall-clock time of the last accepted fix; later fixes older than it are dropped.
     */
    private long lastLocationTime = 0;

    private void handleLocationUpdate(final Context context, Intent intent) {
        this.appContext = context.getApplicationContext();
        GallevoSharedPreferences sharedPreferences = GallevoSharedPreferences.getInstance(context);
        // Both AUTO_ON mode and the FallbackNoPowerLocation mode in the SDK config are needed;
        // otherwise the intent is ignored.
        boolean gpsOnlyModeAutoOn = sharedPreferences.getDriveDetectionMode() ==
                GallevoDriveDetectionMode.AUTO_ON &&
                SdkHelpers.containsDetectionMode(sharedPreferences.getSdkConfig(),
                        DetectionMode.FallbackNoPowerLocation);
        if (!gpsOnlyModeAutoOn) {
            return;
        }
        Location location = null;
        if (LocationResult.hasResult(intent)) {
            location = LocationResult.extractResult(intent).getLastLocation();
        }
        if (location == null) {
            return;
        }
        // Elapsed-realtime nanoseconds are divided by 1,000,000 to get milliseconds, then mapped
        // to wall-clock time.
        long locationTimeMs = SdkClock.toWallClock(location.getElapsedRealtimeNanos() / 1000000);
        long currentTime = SdkClock.getCurrentTime();
        // Drops fixes that go backwards in time, lie in the future or are more than 2000 ms old;
        // e.g. with current time 10,000 a fix at 7,500 is 2,500 ms old and is skipped.
        if (locationTimeMs < lastLocationTime || locationTimeMs > currentTime ||
                currentTime - locationTimeMs > 2000) {
            return;
        }
        lastLocationTime = locationTimeMs;
        // The filter is created lazily and reused, so its smoothing state carries over between
        // calls on this instance.
        if (locationProcessor == null) {
            locationProcessor = new GpsStreamFilter(new EstimatedSpeedListener(this));
        }
        GPS gps = SdkUtils.locationToGps(location);
        locationProcessor.addPoint(gps);
        SdkLogger.verbose("NoPowerLocationUpdateReceiver", "handleIntent", location.toString());
    }

    @Override
    protected void handleIntent(Context context, Intent intent, boolean detectorRunning) {
        // When runSetup reports the detector as running, the update is not used.
        if (detectorRunning) {
            return;
        }
        handleLocationUpdate(context, intent);
    }

    @Override
    protected void processIntent(Context context, Intent intent) {
        // Also skipped while the trip machinery is active.
        if (isTripServiceActive(context)) {
            return;
        }
        handleLocationUpdate(context, intent);
    }

    /**
     * Adds the point to the receiver's buffer, seeding it with the point's timestamp on first use,
     * and flags a possible trip start when the buffer's maximum distance exceeds 500 and more than
     * two buffered points have an estimated speed of at least 4.
     */
    static void checkForTripStart(NoPowerLocationUpdateReceiver receiver, GPS gps) {
        if (receiver.gpsTrack == null) {
            receiver.gpsTrack = new RecentGpsBuffer(gps.timestamp);
        }
        receiver.gpsTrack.addPoint(gps);
        double displacement = receiver.gpsTrack.getMaxDistance();
        boolean isMaybeTripStart = false;
        if (displacement > DISPLACEMENT_THRESHOLD) {
            // A trip needs more than HIGH_SPEED_POINTS_COUNT_THRESHOLD fast points in the buffer
            Iterator<GPS> iterator = receiver.gpsTrack.getRecentPoints().iterator();
            int highSpeedPoints = 0;
            while (iterator.hasNext()) {
                // The pre-increment runs only for fast points, since && skips it otherwise; e.g.
                // speeds 5, 3, 4, 6 count 1, skip, 2, 3, and the third fast point ends the loop.
                if (iterator.next().estimatedSpeed >= HIGH_SPEED_THRESHOLD_MPS
                        && ++highSpeedPoints > HIGH_SPEED_POINTS_COUNT_THRESHOLD) {
                    isMaybeTripStart = true;
                    break;
                }
            }
            if (!isMaybeTripStart) {
                SdkLogger.debug("NoPowerLocationUpdateReceiver", "isMaybeTripStart",
                        "Trip not started despite displacement as only %d speed points",
                        highSpeedPoints);
            }
        }
        if (isMaybeTripStart) {
            // On the TaskRunner thread the transition is recorded at once; elsewhere the service
            // is started and NoPowerCallback records it, unless the trip service already runs, in
            // which case nothing is recorded here.
            if (Looper.myLooper() == TaskRunner.getLooper()) {
                SdkLogger.debug("NoPowerLocationUpdateReceiver", "doTripDetection",
                        "Detected potential auto trip using NoPowerUpdate");
                receiver.startDetection();
            } else if (!ServiceController.isTripServiceRunning()) {
                ServiceController.startService(receiver.appContext, 4);
                TaskRunner.post(receiver.appContext, new NoPowerCallback(receiver));
            }
        }
    }

    /**
     * Records a MAYBE_IN_DRIVE transition with the no-power displacement reason. Does nothing when
     * no GallevoImpl2 instance exists.
     */
    final void startDetection() {
        GallevoImpl2 gallevo = GallevoImpl2.getInstance(this.appContext);
        if (gallevo != null) {
            gallevo.recordMetric(4, DetectionState.MAYBE_IN_DRIVE, null,
                    new ActivityTransition(TripStartReason.NoPowerLocationDisplacement));
        }
    }
}
