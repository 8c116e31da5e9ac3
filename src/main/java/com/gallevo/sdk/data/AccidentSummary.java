/*
 * Gathers what is reported about one accident: the trip, its events, optional collision details
 * from the native library and, for a full summary, nearby sensor data and the trip trail.
 * createAccidentSummary fills an instance from the DataStore, and asMapForUpload turns it into
 * nested maps. A partial summary carries neither sensor data nor trail.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.cdetectorlib.cdetectorlibJNI;
import com.gallevo.sdk.engine.DataStore;
import com.gallevo.sdk.engine.DriveEventType;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

public class AccidentSummary extends DataPoint{

    public Trip trip;
    public List<Event> events;
    public List<TripTrail> tripTrail;
    public boolean isPartial;
    public CollisionSensorData collisionSensorData;
    public @Nullable CollisionInfo collisionInfo;

    /**
     * Set the window sizes around the accident time: GPS reaches twenty minutes back, while motion
     * and raw accelerometer data cover twenty seconds on either side.
     */
    public static final long TWENTY_MINS_MILLIS = TimeUnit.MINUTES.toMillis(20);
    public static final long TWENTY_SECS_MILLIS = TimeUnit.SECONDS.toMillis(20);

    public AccidentSummary() {
        super();
    }

    /**
     *
     * @param event The event; only accident events produce a summary.
     * @param dataStore The data store used to query.
     * @param trip The Trip in this AccidentSummary.
     * @param isPartial Whether the summary is partial; a partial one has no sensor data or trail.
     * @return The summary, or null if the event is not an accident.
     */
    public static AccidentSummary createAccidentSummary(Event event, DataStore dataStore, Trip trip, boolean isPartial) {
        // Only accident events get a summary.
        boolean eventIsAccident = event.eventType == DriveEventType.Accident;

        if (!eventIsAccident) return null;
        // A partial summary reads events up to the current clock time, while a full one stops at
        // the trip's end decision timestamp.
        long accidentEndTimestamp = isPartial ? SdkClock.getCurrentTime() : trip.tripEndDecisionTimestamp;
        AccidentSummary accidentSummary = new AccidentSummary();
        accidentSummary.timestamp = event.timestamp;
        accidentSummary.trip = trip;
        accidentSummary.isPartial = isPartial;
        CollisionInfo collisionInfo = CollisionInfo.createCollisionInfoForEvent(event);
        // A missing CollisionInfo is logged only when the event's detector id equals the id
        // returned by the native library call. Either way the summary is still returned, with a
        // null collisionInfo.
        if (collisionInfo == null &&
            event.eventDetectorId.equals(cdetectorlibJNI.s94f6054())) {
            String logMessage = "Unable to get CollisionInfo from clib for event ts: " + event.timestamp;
            SdkLogger.debug("AccidentSummary", "createAccidentSummary", logMessage);
        }
        accidentSummary.collisionInfo = collisionInfo;
        // Events span the whole trip from its start timestamp, not just the accident window.
        accidentSummary.events = dataStore.queryEvents(trip.timestamp, accidentEndTimestamp, -1, true);
        if (!isPartial) {
            // For an accident at 1,200,000 ms, GPS is read from 0 to 1,220,000 ms, and motion and
            // raw accelerometer data from 1,180,000 to 1,220,000 ms.
            accidentSummary.collisionSensorData = new CollisionSensorData(
                    dataStore.query(GPS.class, event.timestamp - TWENTY_MINS_MILLIS, event.timestamp + TWENTY_SECS_MILLIS, -1),
                    dataStore.query(AccidentMotion.class, event.timestamp - TWENTY_SECS_MILLIS, event.timestamp + TWENTY_SECS_MILLIS, -1),
                    dataStore.query(AccidentRawAccelerometer.class, event.timestamp - TWENTY_SECS_MILLIS, event.timestamp + TWENTY_SECS_MILLIS, -1)
            );
            // The trail runs from trip start to the end decision, whatever the accident time.
            accidentSummary.tripTrail = dataStore.query(TripTrail.class, trip.timestamp, trip.tripEndDecisionTimestamp, -1);
        }
        return accidentSummary;
    }

    @Override
    public int uploadSizeBytes()
    {
        // Returns a fixed estimate of 150 KiB, that is 153,600 bytes, whatever the content.
        return 150 * 1024;
    }

    @Override
    public Map<String, Object> asMapForUpload(){
        Map<String, Object> map = new HashMap<>();

        // trip
        map.put("trip", trip.asMapForUpload());

        // events
        ArrayList<Map> eventMaps = new ArrayList<>();
        for(Event e : events) {
            eventMaps.add(e.asMapForUpload());
        }
        map.put("events", eventMaps);

        // collision info data
        if (collisionInfo != null) {
            map.put("collisionInfo", collisionInfo.asMapForUpload());
        }

        // isPartial
        map.put("isPartial", isPartial);

        // tripTrail
        // Collision sensor data
        if (!isPartial) {
            ArrayList<Map> trails = new ArrayList<>();
            for (TripTrail i : tripTrail) {
                trails.add(i.asMapForUpload());
            }
            map.put("trail", trails);
            map.put("collisionSensorData", collisionSensorData.asMapForUpload());
        }

        return map;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because the check compares getClass, a subclass instance never equals an
        // AccidentSummary, unlike the instanceof checks in the other data classes here.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        AccidentSummary that = (AccidentSummary) o;

        if (isPartial != that.isPartial) return false;
        if (!Objects.equals(trip, that.trip)) return false;
        if (!Objects.equals(events, that.events)) return false;
        if (!Objects.equals(tripTrail, that.tripTrail)) return false;
        if (!Objects.equals(collisionSensorData, that.collisionSensorData)) return false;
        return Objects.equals(collisionInfo, that.collisionInfo);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (trip != null ? trip.hashCode() : 0);
        result = 31 * result + (events != null ? events.hashCode() : 0);
        result = 31 * result + (tripTrail != null ? tripTrail.hashCode() : 0);
        result = 31 * result + (isPartial ? 1 : 0);
        result = 31 * result + (collisionSensorData != null ? collisionSensorData.hashCode() : 0);
        result = 31 * result + (collisionInfo != null ? collisionInfo.hashCode() : 0);
        return result;
    }
}
