/*
 * Builds a classification request for one trip and posts it to the dvp_classify endpoint. It reads
 * the trip's stored DVP feature JSON and the trip's first and last GPS fixes, adds trip metadata
 * and the default timezone, then sends the payload with the configured SDK key. The result is the
 * parsed response body on status 200, a one-flag object on status 99, or null for any other
 * status.
 */
package com.gallevo.sdk.engine;

import android.content.Context;

import com.gallevo.sdk.cdetectorlib.cdetectorlibJNI;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripAdditionalInfo;
import com.gallevo.sdk.utilities.HttpHelper;
import com.gallevo.sdk.utilities.HttpResult;
import com.gallevo.sdk.utilities.SdkLogger;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DvpPredictionFetcher {

    public JSONObject fetchDvpPrediction(Context context, DataStore datastore, Trip trip) {
        GallevoSharedPreferences gallevoSharedPreferences =
                GallevoSharedPreferences.getInstance(context);

        // Only the first TripAdditionalInfo in the trip's time window is used; if none exists,
        // get(0) throws IndexOutOfBoundsException, which is not caught here.
        ArrayList<TripAdditionalInfo> tripAdditionalInfos =
                datastore.query(TripAdditionalInfo.class, trip.timestamp, trip.timestampEnd, 1);
        JSONObject dvpFeatureResponseJson = null;
        try {
            dvpFeatureResponseJson = new JSONObject(tripAdditionalInfos.get(0).tripFeaturesForDvp);
            // ASC yields the earliest fix in the trip window as the start point, and DESC yields
            // the latest as the end point.
            JSONObject startLocation = buildLocationPoint(datastore, trip, DataStore.SortOrder.ASC);
            JSONObject endLocation = buildLocationPoint(datastore, trip, DataStore.SortOrder.DESC);
            // A point is empty only when the trip window has no GPS rows, so such trips are
            // rejected before any request is sent.
            if (startLocation.length() == 0 || endLocation.length() == 0) {
                throw new IllegalArgumentException("Empty location points were found");
            }
            final JSONObject payload = new JSONObject();
            payload.put("dvp_version", cdetectorlibJNI.sfcc14e8());
            payload.put("driver_id", gallevoSharedPreferences.getDriverId());
            payload.put("user_id", gallevoSharedPreferences.getGallevoConfiguration().getDriverId());
            payload.put("device_type", trip.deviceType);
            payload.put("timestamp", trip.timestamp);
            payload.put("timestamp_end", trip.timestampEnd);
            payload.put("dvp_features", dvpFeatureResponseJson);
            payload.put("sdk_build_number", trip.buildNumber);
            payload.put("start_location", startLocation);
            payload.put("end_location", endLocation);
            payload.put("trip_start_reason", trip.tripStartReason.value);
            payload.put("timezone", TimeZone.getDefault().getID());

            final HttpResult networkResponse =
                    HttpHelper.postJson(
                            "dvpFeatureGeneration",
                            context,
                            "/sdk/v1/dvp_classify",
                            payload,
                            gallevoSharedPreferences.getGallevoConfiguration().getSdkKey());
            // 99: network calls are disabled in the manifest
            if (networkResponse.statusCode == 99) {
                // Callers can tell this case apart from a failed request, which returns null, by
                // checking for this key.
                JSONObject networkCallDisabledInManifest = new JSONObject();
                networkCallDisabledInManifest.put("networkCallDisabledInManifest", true);
                return networkCallDisabledInManifest;
            } else if (networkResponse.statusCode == 200) {
                return new JSONObject(
                        new String(networkResponse.body, Charset.forName("UTF-8")));
            } else {
                SdkLogger.debug("DvpPredictionFetcher", "getDvpPredictionResponse",
                        "HTTP Response: " + networkResponse.statusCode);
            }
        } catch (JSONException e) {
            // Any JSON failure, whether from the stored features, the payload or the response
            // body, surfaces as this unchecked exception.
            throw new IllegalArgumentException("Error parsing or adding values to payload");
        }
        return null;
    }

    /**
     * Returns a latitude/longitude object from the single GPS row the query gives in the requested
     * order, or an empty object when there is none.
     */
    private JSONObject buildLocationPoint(
        DataStore datastore,
        Trip trip,
        DataStore.SortOrder order) throws JSONException {
        JSONObject locationPoint = new JSONObject();
        ArrayList<GPS> gpsPoints = datastore.query(
            GPS.class, trip.timestamp, trip.timestampEnd, 1, order);
        if (!gpsPoints.isEmpty()) {
            locationPoint.put("latitude", gpsPoints.get(0).latitude).put(
                "longitude", gpsPoints.get(0).longitude);
        }

        return locationPoint;
    }
}
