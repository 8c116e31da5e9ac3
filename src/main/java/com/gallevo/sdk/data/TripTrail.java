/*
 * One point of a trip trail copied from a GPS fix. Its upload map drops the speed-limit flag, and
 * toJson writes only position, time and course.
 */
package com.gallevo.sdk.data;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TripTrail extends DataPoint {
    public double latitude;
    public double longitude;
    public int course;

    public boolean isSpeedLimitPoint;

    /**
     * isSpeedLimitPoint is left false, and course is copied unchanged from the fix.
     */
    public static TripTrail getTripTrailPoint(GPS gps) {
        TripTrail tripTrail = new TripTrail();
        tripTrail.timestamp = gps.timestamp;
        tripTrail.latitude = gps.latitude;
        tripTrail.longitude = gps.longitude;
        tripTrail.course = gps.course;
        return tripTrail;
    }

    /**
     * The estimate totals 28 bytes, and the boolean flag is not counted.
     */
    @Override
    public int uploadSizeBytes() {
        // 2 double, 1 long, 1 int
        return 2 * 8 + 8 + 4;
    }

    @Override
    public Map<String, Object> asMapForUpload() {
        Map<String, Object> superMap = super.asMapForUpload();
        // Keeps the flag out of the uploaded map even when the base reflection includes it.
        superMap.remove("isSpeedLimitPoint");
        return superMap;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof TripTrail) {
            TripTrail other = (TripTrail) o;
            // Doubles are compared with ==, so a NaN coordinate never matches, and 0.0 equals
            // -0.0.
            return super.equals(other) && other.latitude == latitude
                    && other.longitude == longitude
                    && other.course == course
                    && other.isSpeedLimitPoint == isSpeedLimitPoint;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combined with XOR, so swapping latitude and longitude gives the same hash.
        return super.hashCode() ^ Double.valueOf(latitude).hashCode()
                ^ Double.valueOf(longitude).hashCode() ^ Integer.valueOf(course).hashCode() ^ Boolean.valueOf(isSpeedLimitPoint).hashCode();
    }

    public JSONObject toJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
            jsonObject.put("timestamp", timestamp);
            jsonObject.put("course", course);
            return jsonObject;
        } catch (JSONException e) {
           // Returns null on failure, so callers must handle a null result.
           return null;
        }
    }
}
