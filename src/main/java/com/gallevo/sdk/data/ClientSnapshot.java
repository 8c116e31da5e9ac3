/*
 * Tracks, per data type, how far uploads have progressed and the latest saved timestamp, with
 * type-keyed getters and setters that map each DataType onto a pair of long fields. A separate
 * JSON string holds event data watermarks keyed by DataType.name(). That string is parsed afresh
 * on every read and rewritten whole on every write, so no parsed copy has to be kept in sync.
 * getEventDataUploadWatermark merges the two sources by taking the larger value. The upload map
 * leaves out several of the pairs and the JSON string, equals compares every field, and hashCode
 * is built from those same fields.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.engine.DataType;
import com.gallevo.sdk.utilities.SdkLogger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per data type, holds an upload watermark and the greatest saved timestamp, plus a JSON map of
 * per-type event data watermarks. Trip and TripSummary share the trip fields, so setting either one
 * overwrites the value read back for both.
 */
public class ClientSnapshot extends DataPoint {
    /**
     * Every long below is 0 until a setter writes it. The four type switches map 19 DataType cases
     * onto these 18 pairs, and none of the setters compare with the current value, so a caller can
     * move a value backwards.
     */
    public long batteryMaxSavedTimestamp;
    public long batteryWatermark;
    public long driverMaxSavedTimestamp;
    public long driverWatermark;
    public long eventMaxSavedTimestamp;
    public long eventWatermark;
    public long geofenceMaxSavedTimestamp;
    public long geofenceWatermark;
    public long gpsMaxSavedTimestamp;
    public long gpsWatermark;
    public long motionMaxSavedTimestamp;
    public long motionWatermark;
    public long accidentMotionMaxSavedTimestamp;
    public long accidentMotionWatermark;
    public long recognizedActivityMaxSavedTimestamp;
    public long recognizedActivityWatermark;
    public long tripMaxSavedTimestamp;
    public long tripWatermark;
    public long barometerWatermark;
    public long accidentRawAccelerometerWatermark;
    public long accidentRawAccelerometerMaxSavedTimestamp;
    public long barometerMaxSavedTimestamp;
    public long sdkLogWatermark;
    public long sdkLogMaxSavedTimestamp;
    public long speedBandWatermark;
    public long speedBandMaxSavedTimestamp;
    /**
     * The tripFeedback, eventFeedback and insurancePeriodEvent pairs, like the barometer and
     * sdkHealth pairs, are read and written through the type switches but are removed from the map
     * built by asMapForUpload.
     */
    public long tripFeedbackWatermark;
    public long tripFeedbackMaxSavedTimestamp;
    public long eventFeedbackWatermark;
    public long eventFeedbackMaxSavedTimestamp;
    public long insurancePeriodEventWatermark;
    public long insurancePeriodEventMaxSavedTimestamp;
    /**
     * asMapForUpload does not remove phoneScreenTap, so unlike sdkHealth this pair stays in the
     * upload map whenever the superclass map contains it.
     */
    public long phoneScreenTapWatermark;
    public long phoneScreenTapMaxSavedTimestamp;
    public long sdkHealthWatermark;
    public long sdkHealthMaxSavedTimestamp;

    /**
     * JSON object whose keys are data type names and whose values are the event data upload
     * watermarks for those types.
     */
    public String eventDataWatermarkJSON;

    /**
     * Parses the stored string into a new JSONObject on each call. Null or unparsable text gives
     * an empty object, so callers never get null or an exception. Changes to the returned object
     * are lost unless they are serialized back, as setEventDataUploadWatermark does.
     */
    private JSONObject getEventDataWatermarkJSON() {
        try {
            if (eventDataWatermarkJSON == null) {
                return new JSONObject();
            }
            return new JSONObject(eventDataWatermarkJSON);
        } catch (JSONException e) {
            // A malformed string is not repaired here. It stays stored until
            // setEventDataUploadWatermark overwrites it.
            return new JSONObject();
        }
    }

    /**
     * Returns a fixed size that does not depend on field values or on the length of
     * eventDataWatermarkJSON.
     */
    @Override
    public int uploadSizeBytes() {
        return 272;
    }

    @Override
    public Map<String, Object> asMapForUpload() {
        // Starts from the superclass map and removes 11 keys. Map.remove on an absent key does
        // nothing, so the order of removals and whether each key is present don't matter.
        Map<String, Object> result = super.asMapForUpload();
        result.remove("tripFeedbackWatermark");
        result.remove("tripFeedbackMaxSavedTimestamp");
        result.remove("eventFeedbackWatermark");
        result.remove("eventFeedbackMaxSavedTimestamp");
        result.remove("insurancePeriodEventWatermark");
        result.remove("insurancePeriodEventMaxSavedTimestamp");
        result.remove("barometerWatermark");
        result.remove("barometerMaxSavedTimestamp");
        result.remove("sdkHealthWatermark");
        result.remove("sdkHealthMaxSavedTimestamp");
        // The event data watermark string is also left out, so the uploaded map never contains
        // those per-type JSON entries.
        result.remove("eventDataWatermarkJSON");
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because this uses getClass rather than instanceof, a subclass instance never equals a
        // ClientSnapshot, even when every field matches.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        // Superclass state is checked first, then each long pair by value, then the JSON string.
        // The first mismatch returns false.
        if (!super.equals(o)) {
            return false;
        }

        ClientSnapshot that = (ClientSnapshot) o;

        if (batteryMaxSavedTimestamp != that.batteryMaxSavedTimestamp) {
            return false;
        }
        if (batteryWatermark != that.batteryWatermark) {
            return false;
        }
        if (driverMaxSavedTimestamp != that.driverMaxSavedTimestamp) {
            return false;
        }
        if (driverWatermark != that.driverWatermark) {
            return false;
        }
        if (eventMaxSavedTimestamp != that.eventMaxSavedTimestamp) {
            return false;
        }
        if (eventWatermark != that.eventWatermark) {
            return false;
        }
        if (geofenceMaxSavedTimestamp != that.geofenceMaxSavedTimestamp) {
            return false;
        }
        if (geofenceWatermark != that.geofenceWatermark) {
            return false;
        }
        if (gpsMaxSavedTimestamp != that.gpsMaxSavedTimestamp) {
            return false;
        }
        if (gpsWatermark != that.gpsWatermark) {
            return false;
        }
        if (motionMaxSavedTimestamp != that.motionMaxSavedTimestamp) {
            return false;
        }
        if (motionWatermark != that.motionWatermark) {
            return false;
        }
        if (accidentMotionMaxSavedTimestamp != that.accidentMotionMaxSavedTimestamp) {
            return false;
        }
        if (accidentMotionWatermark != that.accidentMotionWatermark) {
            return false;
        }
        if (recognizedActivityMaxSavedTimestamp != that.recognizedActivityMaxSavedTimestamp) {
            return false;
        }
        if (recognizedActivityWatermark != that.recognizedActivityWatermark) {
            return false;
        }
        if (tripMaxSavedTimestamp != that.tripMaxSavedTimestamp) {
            return false;
        }
        if (tripWatermark != that.tripWatermark) {
            return false;
        }
        if (accidentRawAccelerometerWatermark != that.accidentRawAccelerometerWatermark) {
            return false;
        }
        if (accidentRawAccelerometerMaxSavedTimestamp !=
                that.accidentRawAccelerometerMaxSavedTimestamp) {
            return false;
        }
        if (barometerWatermark != that.barometerWatermark) {
            return false;
        }
        if (barometerMaxSavedTimestamp != that.barometerMaxSavedTimestamp) {
            return false;
        }
        if (sdkLogWatermark != that.sdkLogWatermark) {
            return false;
        }
        if (sdkLogMaxSavedTimestamp != that.sdkLogMaxSavedTimestamp) {
            return false;
        }
        if (speedBandWatermark != that.speedBandWatermark) {
            return false;
        }
        if (speedBandMaxSavedTimestamp != that.speedBandMaxSavedTimestamp) {
            return false;
        }
        if (tripFeedbackWatermark != that.tripFeedbackWatermark) {
            return false;
        }
        if (tripFeedbackMaxSavedTimestamp != that.tripFeedbackMaxSavedTimestamp) {
            return false;
        }
        if (eventFeedbackWatermark != that.eventFeedbackWatermark) {
            return false;
        }
        if (eventFeedbackMaxSavedTimestamp != that.eventFeedbackMaxSavedTimestamp) {
            return false;
        }
        if (insurancePeriodEventWatermark != that.insurancePeriodEventWatermark) {
            return false;
        }
        if (insurancePeriodEventMaxSavedTimestamp != that.insurancePeriodEventMaxSavedTimestamp) {
            return false;
        }
        if (phoneScreenTapWatermark != that.phoneScreenTapWatermark) {
            return false;
        }
        if (phoneScreenTapMaxSavedTimestamp != that.phoneScreenTapMaxSavedTimestamp) {
            return false;
        }
        if (sdkHealthWatermark != that.sdkHealthWatermark) {
            return false;
        }
        if (sdkHealthMaxSavedTimestamp != that.sdkHealthMaxSavedTimestamp) {
            return false;
        }
        // The JSON is compared as text, not as parsed content. Two strings with the same entries
        // in a different key order or spacing compare unequal, and null equals only null.
        return eventDataWatermarkJSON != null ? eventDataWatermarkJSON.equals(that
                .eventDataWatermarkJSON) : that.eventDataWatermarkJSON == null;

    }

    /**
     * Returns the larger of two values: the JSON entry for this type and getUploadWatermark. The
     * JSON entry counts as 0 when it is absent or not numeric, or when the JSON is unreadable. The
     * result is therefore never below the regular upload watermark. For example, JSON {"GPS":500}
     * with gpsWatermark 800 gives 800, and with gpsWatermark 300 gives 500. Trip and TripSummary
     * keep separate JSON keys, but both compare against the shared trip watermark.
     */
    public long getEventDataUploadWatermark(DataType dataType) {
        return Math.max(getEventDataWatermarkJSON().optLong(dataType.name(), 0),
                getUploadWatermark(dataType));
    }

    /**
     * Each case returns directly, so case order doesn't matter. A DataType with no case here falls
     * to the default branch, so a new type needs a case in this switch and in the other three.
     */
    public long getMaxSavedTimestamp(DataType type) {
        switch (type) {
            case Trip:
            case TripSummary:
                return tripMaxSavedTimestamp;
            case Event:
                return eventMaxSavedTimestamp;
            case Battery:
                return batteryMaxSavedTimestamp;
            case Motion:
                return motionMaxSavedTimestamp;
            case AccidentMotion:
                return accidentMotionMaxSavedTimestamp;
            case GPS:
                return gpsMaxSavedTimestamp;
            case GeoFence:
                return geofenceMaxSavedTimestamp;
            case Driver:
                return driverMaxSavedTimestamp;
            case RecognizedActivity:
                return recognizedActivityMaxSavedTimestamp;
            case AccidentRawAccelerometer:
                return accidentRawAccelerometerMaxSavedTimestamp;
            case Barometer:
                return barometerMaxSavedTimestamp;
            case SdkLog:
                return sdkLogMaxSavedTimestamp;
            case SpeedBand:
                return speedBandMaxSavedTimestamp;
            case TripFeedback:
                return tripFeedbackMaxSavedTimestamp;
            case EventFeedback:
                return eventFeedbackMaxSavedTimestamp;
            case InsurancePeriodEvent:
                return insurancePeriodEventMaxSavedTimestamp;
            case PhoneScreenTap:
                return phoneScreenTapMaxSavedTimestamp;
            case SdkHealth:
                return sdkHealthMaxSavedTimestamp;
            default:
                new RuntimeException(
                        "Tried to update max Timestampfor data type " + type.name() + " without " +
                                "adding corresponding property");
                return 0;
        }
    }

    /**
     * Mirrors getMaxSavedTimestamp case for case. This switch and setUploadWatermark must map each
     * type to the same field, or a value written through the setter won't be read back here.
     */
    public long getUploadWatermark(DataType type) {
        switch (type) {
            case Trip:
            case TripSummary:
                return tripWatermark;
            case Event:
                return eventWatermark;
            case Battery:
                return batteryWatermark;
            case Motion:
                return motionWatermark;
            case AccidentMotion:
                return accidentMotionWatermark;
            case GPS:
                return gpsWatermark;
            case GeoFence:
                return geofenceWatermark;
            case Driver:
                return driverWatermark;
            case RecognizedActivity:
                return recognizedActivityWatermark;
            case AccidentRawAccelerometer:
                return accidentRawAccelerometerWatermark;
            case Barometer:
                return barometerWatermark;
            case SdkLog:
                return sdkLogWatermark;
            case SpeedBand:
                return speedBandWatermark;
            case TripFeedback:
                return tripFeedbackWatermark;
            case EventFeedback:
                return eventFeedbackWatermark;
            case InsurancePeriodEvent:
                return insurancePeriodEventWatermark;
            case PhoneScreenTap:
                return phoneScreenTapWatermark;
            case SdkHealth:
                return sdkHealthWatermark;
            default:
                new RuntimeException(
                        "Watermark requested for data type " + type.name() + " without adding " +
                                "corresponding property");
                return 0;
        }
    }

    /**
     * Starts from the superclass hash and folds in each field using the usual multiply-by-31
     * chain. Every field added comes from those equals compares, so equal snapshots always hash
     * equally.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Each long is folded to an int by XOR-ing its high 32 bits into its low 32 bits, as
        // Long.hashCode does. For example, 0x100000002 becomes 0x100000002 ^ 0x1 = 0x100000003,
        // which casts to 3.
        result = 31 * result + (int) (batteryMaxSavedTimestamp ^ (batteryMaxSavedTimestamp >>> 32));
        result = 31 * result + (int) (batteryWatermark ^ (batteryWatermark >>> 32));
        result = 31 * result + (int) (driverMaxSavedTimestamp ^ (driverMaxSavedTimestamp >>> 32));
        result = 31 * result + (int) (driverWatermark ^ (driverWatermark >>> 32));
        result = 31 * result + (int) (eventMaxSavedTimestamp ^ (eventMaxSavedTimestamp >>> 32));
        result = 31 * result + (int) (eventWatermark ^ (eventWatermark >>> 32));
        result = 31 * result + (int) (geofenceMaxSavedTimestamp ^ (geofenceMaxSavedTimestamp >>> 32));
        result = 31 * result + (int) (geofenceWatermark ^ (geofenceWatermark >>> 32));
        result = 31 * result + (int) (gpsMaxSavedTimestamp ^ (gpsMaxSavedTimestamp >>> 32));
        result = 31 * result + (int) (gpsWatermark ^ (gpsWatermark >>> 32));
        result = 31 * result + (int) (motionMaxSavedTimestamp ^ (motionMaxSavedTimestamp >>> 32));
        result = 31 * result + (int) (motionWatermark ^ (motionWatermark >>> 32));
        result = 31 * result + (int) (accidentMotionMaxSavedTimestamp ^
                (accidentMotionMaxSavedTimestamp >>> 32));
        result = 31 * result + (int) (accidentMotionWatermark ^ (accidentMotionWatermark >>> 32));
        result = 31 * result + (int) (recognizedActivityMaxSavedTimestamp ^
                (recognizedActivityMaxSavedTimestamp >>> 32));
        result = 31 * result + (int) (recognizedActivityWatermark ^ (recognizedActivityWatermark >>>
                32));
        result = 31 * result + (int) (tripMaxSavedTimestamp ^ (tripMaxSavedTimestamp >>> 32));
        result = 31 * result + (int) (tripWatermark ^ (tripWatermark >>> 32));
        // Fields are folded in a slightly different order from equals, and
        // barometerMaxSavedTimestamp is not folded in. Leaving a field out or reordering changes
        // the hash value but keeps equal objects hashing equally.
        result = 31 * result + (int) (barometerWatermark ^ (barometerWatermark >>> 32));
        result = 31 * result + (int) (accidentRawAccelerometerWatermark ^ (accidentRawAccelerometerWatermark >>> 32));
        result = 31 * result + (int) (accidentRawAccelerometerMaxSavedTimestamp ^
                (accidentRawAccelerometerMaxSavedTimestamp >>> 32));
        result = 31 * result + (int) (sdkLogWatermark ^ (sdkLogWatermark >>> 32));
        result = 31 * result + (int) (sdkLogMaxSavedTimestamp ^ (sdkLogMaxSavedTimestamp >>> 32));
        result = 31 * result + (int) (speedBandWatermark ^ (speedBandWatermark >>> 32));
        result = 31 * result + (int) (speedBandMaxSavedTimestamp ^ (speedBandMaxSavedTimestamp >>>
                32));
        result = 31 * result + (int) (tripFeedbackWatermark ^ (tripFeedbackWatermark >>> 32));
        result = 31 * result + (int) (tripFeedbackMaxSavedTimestamp ^
                (tripFeedbackMaxSavedTimestamp >>> 32));
        result = 31 * result + (int) (eventFeedbackWatermark ^ (eventFeedbackWatermark >>> 32));
        result = 31 * result + (int) (eventFeedbackMaxSavedTimestamp ^
                (eventFeedbackMaxSavedTimestamp >>> 32));
        result = 31 * result + (int) (insurancePeriodEventWatermark ^
                (insurancePeriodEventWatermark >>> 32));
        result = 31 * result + (int) (insurancePeriodEventMaxSavedTimestamp ^
                (insurancePeriodEventMaxSavedTimestamp >>> 32));
        result = 31 * result + (int) (phoneScreenTapWatermark ^
                (phoneScreenTapWatermark >>> 32));
        result = 31 * result + (int) (phoneScreenTapMaxSavedTimestamp ^
                (phoneScreenTapMaxSavedTimestamp >>> 32));
        result = 31 * result + (int) (sdkHealthWatermark ^
                (sdkHealthWatermark >>> 32));
        result = 31 * result + (int) (sdkHealthMaxSavedTimestamp ^
                (sdkHealthMaxSavedTimestamp >>> 32));
        // A null JSON string adds 0, which agrees with equals treating two nulls as equal.
        result = 31 * result + (eventDataWatermarkJSON != null ? eventDataWatermarkJSON
                .hashCode() : 0);
        return result;
    }

    /**
     * Rewrites the whole JSON string: it reads the current object, sets this type's key and stores
     * the serialized result. For example, {"GPS":500} followed by setting Event to 900 stores both
     * keys. If the stored text is unreadable, the read yields an empty object, so the new string
     * holds only this entry and earlier entries are gone.
     */
    public void setEventDataUploadWatermark(DataType type, long watermark) {
        try {
            JSONObject json = getEventDataWatermarkJSON();
            // put replaces any earlier value for this key, so each type holds at most one entry.
            // Keys are enum constant names, so an entry is found again only under the same
            // DataType name.
            json.put(type.name(), watermark);
            this.eventDataWatermarkJSON = json.toString();
        } catch (JSONException e) {
            // On failure the assignment above is skipped, so the stored string keeps its previous
            // text.
            SdkLogger.debug("ClientSnapshot", "setEventDataUploadWatermark",
                    "Error setting EventDataUploadWatermark: " + e.getMessage());
        }
    }

    /**
     * Writes unconditionally rather than keeping the larger of the old and new values, so whether
     * the stored value only grows is up to the caller.
     */
    public void setMaxSavedTimestamp(DataType type, long maxSavedTimestamp) {
        switch (type) {
            case Trip:
            case TripSummary:
                this.tripMaxSavedTimestamp = maxSavedTimestamp;
                break;
            case Event:
                this.eventMaxSavedTimestamp = maxSavedTimestamp;
                break;
            case Battery:
                this.batteryMaxSavedTimestamp = maxSavedTimestamp;
                break;
            case Motion:
                this.motionMaxSavedTimestamp = maxSavedTimestamp;
                break;
            case AccidentMotion:
                this.accidentMotionMaxSavedTimestamp = maxSavedTimestamp;
                break;
            case GPS:
                this.gpsMaxSavedTimestamp = maxSavedTimestamp;
                break;
            case GeoFence:
                this.geofenceMaxSavedTimestamp = maxSavedTimestamp;
                break;
            case Driver:
                this.driverMaxSavedTimestamp = maxSavedTimestamp;
                break;
            case RecognizedActivity:
                this.recognizedActivityMaxSavedTimestamp = maxSavedTimestamp;
                break;
            case AccidentRawAccelerometer:
                this.accidentRawAccelerometerMaxSavedTimestamp = maxSavedTimestamp;
                break;
            case Barometer:
                this.barometerMaxSavedTimestamp = maxSavedTimestamp;
                break;
            case SdkLog:
                this.sdkLogMaxSavedTimestamp = maxSavedTimestamp;
                break;
            case SpeedBand:
                this.speedBandMaxSavedTimestamp = maxSavedTimestamp;
                break;
            case TripFeedback:
                this.tripFeedbackMaxSavedTimestamp = maxSavedTimestamp;
                break;
            case EventFeedback:
                this.eventFeedbackMaxSavedTimestamp = maxSavedTimestamp;
                break;
            case InsurancePeriodEvent:
                this.insurancePeriodEventMaxSavedTimestamp = maxSavedTimestamp;
                break;
            case PhoneScreenTap:
                this.phoneScreenTapMaxSavedTimestamp = maxSavedTimestamp;
                break;
            case SdkHealth:
                this.sdkHealthMaxSavedTimestamp = maxSavedTimestamp;
                break;
            default:
                new RuntimeException("Tried to update max timestamp for data type " +
                        type.name() + " without adding corresponding property");
                break;
        }
    }

    /**
     * Writes the same fields that getUploadWatermark reads. Because getEventDataUploadWatermark
     * takes a maximum, a watermark set here also becomes the lowest value that method can return
     * for this type.
     */
    public void setUploadWatermark(DataType type, long watermark) {
        switch (type) {
            case Trip:
            case TripSummary:
                this.tripWatermark = watermark;
                break;
            case Event:
                this.eventWatermark = watermark;
                break;
            case Battery:
                this.batteryWatermark = watermark;
                break;
            case Motion:
                this.motionWatermark = watermark;
                break;
            case AccidentMotion:
                this.accidentMotionWatermark = watermark;
                break;
            case GPS:
                this.gpsWatermark = watermark;
                break;
            case GeoFence:
                this.geofenceWatermark = watermark;
                break;
            case Driver:
                this.driverWatermark = watermark;
                break;
            case RecognizedActivity:
                this.recognizedActivityWatermark = watermark;
                break;
            case AccidentRawAccelerometer:
                this.accidentRawAccelerometerWatermark = watermark;
                break;
            case Barometer:
                this.barometerWatermark = watermark;
                break;
            case SdkLog:
                this.sdkLogWatermark = watermark;
                break;
            case SpeedBand:
                this.speedBandWatermark = watermark;
                break;
            case TripFeedback:
                this.tripFeedbackWatermark = watermark;
                break;
            case EventFeedback:
                this.eventFeedbackWatermark = watermark;
                break;
            case InsurancePeriodEvent:
                this.insurancePeriodEventWatermark = watermark;
                break;
            case PhoneScreenTap:
                this.phoneScreenTapWatermark = watermark;
                break;
            case SdkHealth:
                this.sdkHealthWatermark = watermark;
                break;
            default:
                new RuntimeException(
                        "Tried to update watermark for data type " + type.name() + " without " +
                                "adding corresponding property");
                break;
        }
    }
}
