/*
 * Bridges GpsStreamFilter to NoPowerLocationUpdateReceiver: each filtered snapshot becomes a GPS
 * record that keeps the raw fix values and adds the smoothed position and an estimated speed, is
 * logged at verbose level, and is then fed to checkForTripStart, where the receiver's buffer
 * decides whether a trip may have begun.
 */
package com.gallevo.sdk.receiver;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.utilities.GpsStreamFilter;
import com.gallevo.sdk.utilities.LocationSnapshot;
import com.gallevo.sdk.utilities.SdkLogger;

import java.util.Locale;

class EstimatedSpeedListener implements GpsStreamFilter.Listener {

    final NoPowerLocationUpdateReceiver receiver;

    EstimatedSpeedListener(NoPowerLocationUpdateReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onSnapshot(LocationSnapshot locationSnapshot, boolean isSyntheticLocation) {
        // The snapshot's distance is stored as the estimated speed that checkForTripStart compares
        // with its threshold of 4, and the snapshot's own position as the smoothed coordinates.
        GPS gps = new GPS.Builder()
                .setTimestamp(locationSnapshot.gps.timestamp)
                .setAltitude(locationSnapshot.gps.altitude)
                .setLatitude(locationSnapshot.gps.latitude)
                .setLongitude(locationSnapshot.gps.longitude)
                .setCourse(locationSnapshot.gps.course)
                .setHorizontalAccuracy(locationSnapshot.gps.horizontalAccuracy)
                .setRawSpeed(locationSnapshot.gps.rawSpeed)
                .setEstimatedSpeed(locationSnapshot.distance)
                .setSmoothedLatitude(locationSnapshot.latitude)
                .setSmoothedLongitude(locationSnapshot.longitude)
                .build();
        SdkLogger.verbose("NoPowerLocationUpdateReceiver$2",
                "processEstimatedSpeed",
                String.format(Locale.US, "ts=%d, lat=%f, lon=%f, rSpeed=%f, smLat=%f, smLon=%f, estSpeed=%f",
                        gps.timestamp, gps.latitude, gps.longitude, gps.rawSpeed, gps
                                .smoothedLatitude, gps.smoothedLongitude, gps.estimatedSpeed));
        NoPowerLocationUpdateReceiver.checkForTripStart(receiver, gps);
    }
}
