package com.gallevo.sdk.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Trip summary upload unit. asMapForUpload bundles the trip, its events, trail points and detector
 * and tag lists into one nested map.
 */
public class TripSummary extends DataPoint {
    public Trip trip;
    public List<Event> events;
    public List<TripTrail> tripTrail;
    public TripInsight tripInsight;
    public List<LocationSample> speedLimitQueryPoints;
    public boolean summaryOnly;
    /** Set when events were left out to keep the upload under its size limit. */
    public boolean isTrimmed;

    public String experimentId;

    public int tripSummaryVersion; // the version of the model/algo used for this tripSummary

    public byte[] speedLimitData; // Uploaded as raw bytes; the data point base upload
                                  // does not handle byte arrays.

    // List of detectors that are running in production for this tripSummary.
    public List<DetectorInfo> prodDetectors;

    // List of detectors that are not running in production for this tripSummary.
    public List<DetectorInfo> nonProdDetectors;

    // List of tags that were added during this trip.
    public List<TagInfo> tags;

    // maximum events to be involved in one upload.
    public int getMaxNumEventsToUpload() { return 600; }

    // maximum num of trip trails to be involved in one upload.
    public int getMaxNumTripTrailsToUpload() {
        // Cap on trail points per upload, separate from the byte budget in uploadSizeBytes.
        return 6666;
    }

    /**
     * The maximum number of bytes an upload request should reach.
     * Note: specified constant and "uploadSizeBytes()" is just estimates,
     *       there is actual overhead in posting the data,
     *       so it is possible that the actual size can go slightly more than what is specified.
     *       but should not be significantly large.
     */
    @Override
    public int uploadSizeBytes() {
        return 150 * 1024; //150KB
    }

    public TripSummary() {

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        TripSummary that = (TripSummary) o;

        if (summaryOnly != that.summaryOnly) {
            return false;
        }
        if (tripSummaryVersion != that.tripSummaryVersion) {
            return false;
        }
        if (trip != null ? !trip.equals(that.trip) : that.trip != null) {
            return false;
        }
        if (events != null ? !events.equals(that.events) : that.events != null) {
            return false;
        }
        if (tripTrail != null ? !tripTrail.equals(that.tripTrail) : that.tripTrail != null) {
            return false;
        }
        if (tripInsight != null ? !tripInsight.equals(that.tripInsight) : that.tripInsight != null) {
            return false;
        }
        if (speedLimitQueryPoints != null ? !speedLimitQueryPoints.equals(that.speedLimitQueryPoints) :
                that.speedLimitQueryPoints != null) {
            return false;
        }
        if (experimentId != null ? !experimentId.equals(that.experimentId) :
                that.experimentId != null) {
            return false;
        }
        // Arrays.equals compares the byte contents, and two null arrays count as equal.
        if (!Arrays.equals(speedLimitData, that.speedLimitData)) {
            return false;
        }
        if (prodDetectors != null ? !prodDetectors.equals(that.prodDetectors) : that.prodDetectors != null) {
            return false;
        }
        if (nonProdDetectors != null ? !nonProdDetectors.equals(that.nonProdDetectors) : that.nonProdDetectors != null) {
            return false;
        }
        if (tags != null ? !tags.equals(that.tags) : that.tags != null) {
            return false;
        }

        return true;
    }


    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (trip != null ? trip.hashCode() : 0);
        result = 31 * result + (events != null ? events.hashCode() : 0);
        result = 31 * result + (tripTrail != null ? tripTrail.hashCode() : 0);
        result = 31 * result + (tripInsight != null ? tripInsight.hashCode() : 0);
        result = 31 * result + (speedLimitQueryPoints != null ? speedLimitQueryPoints.hashCode() : 0);
        result = 31 * result + (summaryOnly ? 1 : 0);
        result = 31 * result + (experimentId != null ? experimentId.hashCode() : 0);
        result = 31 * result + tripSummaryVersion;
        // Arrays.hashCode matches the content-based Arrays.equals above, so equal summaries hash
        // the same.
        result = 31 * result + Arrays.hashCode(speedLimitData);
        result = 31 * result + (prodDetectors != null ? prodDetectors.hashCode() : 0);
        result = 31 * result + (nonProdDetectors != null ? nonProdDetectors.hashCode() : 0);
        result = 31 * result + (tags != null ? tags.hashCode() : 0);
        return result;
    }

    // returns true if the data is one of the constituents of TripSummary.asMapForUpload
    public static boolean isPartOfTripSummary(Class<? extends  DataPoint> dataPointClass) {
        // Keep this list in step with the types that asMapForUpload folds into the summary.
        return dataPointClass == TripSummary.class
                || dataPointClass == Trip.class
                || dataPointClass == Event.class
                || dataPointClass == TripTrail.class
                || dataPointClass == GPSDerivedFeature.class
                || dataPointClass == SpeedLimitDataPoint.class
                || dataPointClass == DetectorInfo.class
                || dataPointClass == TagInfo.class;
    }

    @Override
    public Map<String, Object> asMapForUpload() {
        Map<String, Object> map = new HashMap<>();
        // trip, events and tripTrail are dereferenced without null checks, so all three must be
        // set before upload; the other lists are optional.
        map.put("trip", trip.asMapForUpload());

        List<Map<String, Object>> eventsMapList = new ArrayList<>();
        for (Event event : events) {
            eventsMapList.add(event.asMapForUpload());
        }
        map.put("events", eventsMapList);

        List<Map<String, Object>> tripTrailList = new ArrayList<>();
        // The loop variable shadows the trip field; each element is a TripTrail point.
        for (TripTrail trip : tripTrail) {
            tripTrailList.add(trip.asMapForUpload());
        }
        map.put("trail", tripTrailList);

        // Speed limit query points are only sent when the list is non-empty; a null or empty list
        // leaves the key out.
        if (speedLimitQueryPoints != null && !speedLimitQueryPoints.isEmpty()) {
            List<Map<String, Object>> speedLimitQueryPointsList = new ArrayList<>();
            for (LocationSample speedLimitLocationSample : speedLimitQueryPoints) {
                Map<String, Object> slQueryPointMap = new HashMap<>();
                slQueryPointMap.put("speedLimitBeginTimestamp", speedLimitLocationSample.timestamp);
                slQueryPointMap.put("latitude", speedLimitLocationSample.latitude);
                slQueryPointMap.put("longitude", speedLimitLocationSample.longitude);
                // Speed is sent as an int scaled by one million, so 12.5 becomes 12500000. Speeds
                // above about 2147 overflow the int cast.
                slQueryPointMap.put("rawSpeed", (int) (speedLimitLocationSample.speed * 1000000));
                // The "course" key takes the sample's quality field, as the code stands.
                slQueryPointMap.put("course", speedLimitLocationSample.quality);
                speedLimitQueryPointsList.add(slQueryPointMap);
            }
            map.put("speed_limit_query_points", speedLimitQueryPointsList);
        }

        if (tripInsight != null) {
            map.put("trip_insight", tripInsight.asMapForUpload());
        }

        map.put("summary_only", summaryOnly);
        // experimentId is always put, so a null id is uploaded as a null value rather than left
        // out.
        map.put("experimentId", experimentId);
        map.put("trip_summary_version", tripSummaryVersion);
        // speed_limit_data goes into the map as raw bytes, and the key is present even when the
        // array is null.
        map.put("speed_limit_data", speedLimitData);

        if (prodDetectors != null) {
            List<Map<String, Object>> prodDetectorsMapList = new ArrayList<>();
            for (DetectorInfo detector : prodDetectors) {
                prodDetectorsMapList.add(detector.asMapForUpload());
            }
            map.put("prod_detectors", prodDetectorsMapList);
        }

        if (nonProdDetectors != null) {
            List<Map<String, Object>> nonProdDetectorsMapList = new ArrayList<>();
            for (DetectorInfo detector : nonProdDetectors) {
                nonProdDetectorsMapList.add(detector.asMapForUpload());
            }
            map.put("non_prod_detectors", nonProdDetectorsMapList);
        }

        if (tags != null) {
            List<Map<String, Object>> tagsMapList = new ArrayList<>();
            for (TagInfo tag : tags) {
                tagsMapList.add(tag.asMapForUpload());
            }
            map.put("tags", tagsMapList);
        }

        return map;
    }
}
