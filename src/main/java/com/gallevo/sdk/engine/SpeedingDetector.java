/*
 * Finds stretches of driving above a fixed 75 mph threshold and stores each as an OverSpeeding
 * event. It ignores live motion and GPS callbacks. On each timer tick it queries stored GPS from
 * startTime up to the tick, turns the fixes into LocationSnapshots, and walks consecutive pairs
 * through trackSpeed. trackSpeed opens, extends or closes the single open SpeedingSession.
 * emitSpeedingEvent stores the event and clears the session once it is complete.
 */
package com.gallevo.sdk.engine;

import com.gallevo.sdk.cdetectorlib.SdkHelpers;
import com.gallevo.sdk.data.DeviceInfo;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.utilities.GpsSampleProcessor;
import com.gallevo.sdk.utilities.LocationSnapshot;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeedingDetector extends DetectionStateBase {
    private SpeedingSession session;

    /**
     * Speeding detection can run only when the device has both an accelerometer and GPS.
     */
    public static boolean isComplete(DeviceInfo deviceInfo) {
        return deviceInfo.isAccelerometerAvailable() && deviceInfo.isGpsAvailable();
    }

    @Override
    public void onMotion(Motion motion) {
    }

    @Override
    public void onGps(GPS gps) {
    }

    @Override
    public void onTimer(long time) {
        ArrayList queryGpsByEventType = this.dataSink.queryGps(this.startTime, time, -1, 65);
        ArrayList computeSamples = (ArrayList) new GpsSampleProcessor(queryGpsByEventType).computeSamples();
        if (!computeSamples.isEmpty()) {
            // Compares each snapshot with the one before it, in list order.
            for (int i = 1; i < computeSamples.size(); i++) {
                trackSpeed((LocationSnapshot) computeSamples.get(i), (LocationSnapshot) computeSamples.get(i - 1));
            }
            LocationSnapshot locationSnapshot = (LocationSnapshot) computeSamples.get(computeSamples.size() - 1);
            // Pairing the last snapshot with itself gives a zero time gap, so it can only extend
            // or close the open session.
            trackSpeed(locationSnapshot, locationSnapshot);
            if (this.session != null) {
                // Whatever session is still open is closed at the last fix, so every tick ends by
                // trying to emit.
                this.session.endTime = locationSnapshot.timestamp;
                this.session.endLocation = locationSnapshot;
            }
            emitSpeedingEvent();
        }
    }

    private void trackSpeed(LocationSnapshot curSnap, LocationSnapshot prevSnap) {
        // Timestamps more than 60000 apart close the open session at the earlier fix, and the
        // current fix starts nothing.
        if (curSnap.timestamp - prevSnap.timestamp > 60000) {
            if (this.session != null) {
                this.session.endTime = prevSnap.timestamp;
                this.session.endLocation = prevSnap;
            }
            emitSpeedingEvent();
            return;
        }
        // 33.52 m/s is about 75 mph
        if (curSnap.distance > 33.52083333333333d) {
            if (this.session == null) {
                SpeedingSession speedingSession = new SpeedingSession();
                this.session = speedingSession;
                // The session start takes the previous fix's time but the current fix's location.
                speedingSession.startTime = prevSnap.timestamp;
                speedingSession.endTime = -1;
                speedingSession.startLocation = curSnap;
            }
            this.session.speeds.add(Double.valueOf(curSnap.distance));
        } else if (this.session != null) {
            this.session.endTime = prevSnap.timestamp;
            this.session.endLocation = curSnap;
            emitSpeedingEvent();
        }
    }

    private void emitSpeedingEvent() {
        // The session is cleared only when all of these hold. A session that still has -1
        // sentinels or no speeds is kept for later ticks.
        if (this.session != null && this.session.startTime > 0 && this.session.endTime > 0 && this.session.startLocation != null && this.session.endLocation != null && !this.session.speeds.isEmpty()) {
            if (this.session != null) {
                // Only stretches longer than 15000 become events. For example, start 1000 and end
                // 17000 gives 16000, which is kept, while shorter sessions are dropped without an
                // event.
                if (this.session.endTime - this.session.startTime > 15000) {
                    Double averageSpeed = SdkHelpers.average(this.session.speeds);
                    Double maxSpeed = Collections.max(this.session.speeds);
                    JSONObject jsonObject = new JSONObject();
                    // speeds are converted from m/s to mph
                    try {
                        jsonObject.put("user_speed_mph", averageSpeed.doubleValue() * 2.237414543194531d);
                        jsonObject.put("max_user_speed_mph", maxSpeed.doubleValue() * 2.237414543194531d);
                        jsonObject.put("speed_limit_mph", 75.0d);
                    } catch (JSONException ignored) {
                    }
                    Event event = new Event.Builder(DriveEventType.OverSpeeding, "sdk_speeding_v1", this.session.startTime, this.detecting).setTimestampEnd(this.session.endTime).setStartLocation(this.session.startLocation.latitude, this.session.startLocation.longitude).setEndLocation(this.session.endLocation.latitude, this.session.endLocation.longitude).setData(jsonObject.toString()).build();
                    storeEvent(event);
                }
            }
            this.session = null;
        }
    }

    private static class SpeedingSession {
        public LocationSnapshot endLocation;
        public long endTime;
        public LocationSnapshot startLocation;
        public long startTime;
        ArrayList<Double> speeds;

        private SpeedingSession() {
            // The -1 sentinels stop emitSpeedingEvent until both times have been set.
            this.startTime = -1;
            this.endTime = -1;
            this.speeds = new ArrayList<>();
        }
    }

    public SpeedingDetector(DataStore dataStore, long j, boolean z) {
        super(dataStore, j, z);
    }
}
