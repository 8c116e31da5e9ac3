/*
 * Records a geofence crossing as a data point whose data field holds a GPS fix's upload map as
 * JSON with the transition kind added. fromGps is the factory: it copies the fix's timestamp,
 * serialises the map and falls back to an empty JSON object if adding the transition fails.
 * equals, hashCode and the upload size all depend on data.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.manager.GeofenceManager;
import com.gallevo.sdk.utilities.SdkLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceBreach extends DataPoint {
    /**
     * Starts at 1 and nothing here changes it; it takes part in equals and hashCode.
     */
    public int dataVersion = 1;

    public String data; // A JSON string of a GPS point plus the transition type

    public long receivedAtTimestamp;

    /**
     * receivedAtTimestamp is not copied from the fix and stays 0.
     */
    public static GeofenceBreach fromGps(GPS gpsHit, GeofenceManager.TriggerKind transitionType) {
        final GeofenceBreach gb = new GeofenceBreach();
        gb.timestamp = gpsHit.timestamp;
        final JSONObject json = new JSONObject(gpsHit.asMapForUpload());
        try {
            json.put("transitionType", transitionType.name());
            gb.data = json.toString();
        } catch (JSONException exception) {
            SdkLogger.debugWithThrowable("GeofenceBreach", "fromGps", exception,
                "Failed to add details to GeofenceBreach JSON object", new Object[0]);
            // On failure data becomes "{}", so the fix details and the transition are both
            // dropped, but data is never left null.
            gb.data = new JSONObject().toString();
        }
        return gb;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GeofenceBreach)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        GeofenceBreach that = (GeofenceBreach)o;

        if (dataVersion != that.dataVersion) {
            return false;
        }
        if (receivedAtTimestamp != that.receivedAtTimestamp) {
            return false;
        }
        return data != null ? data.equals(that.data) : that.data == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (data != null ? data.hashCode() : 0);
        result = 31 * result + dataVersion;
        result = 31 * result + (int)(receivedAtTimestamp ^ (receivedAtTimestamp >>> 32));
        return result;
    }

    @Override
    public int uploadSizeBytes() {
        // Counts characters, not UTF-8 bytes: a 100-character data string gives 8 + 4 + 100 + 8 =
        // 120, and null data gives 20.
        return 8 + 4 + (this.data != null ? this.data.length(): 0) + 8;
    }
}
