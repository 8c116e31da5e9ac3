package com.gallevo.sdk.data;

import com.gallevo.sdk.cdetectorlib.SdkHelpers;
import com.gallevo.sdk.engine.IntValued;
import com.gallevo.sdk.utilities.AutoParcelable;
import com.gallevo.sdk.utilities.SdkLogger;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Class that can be taken as a single element of the driver timeline.
 */
public abstract class DataPoint extends AutoParcelable implements Timestamped {

    /**
     * The time for which this data point is valid
     */
    public long timestamp;

    public DataPoint() { }

    public DataPoint(DataPoint dataPoint) {
        this.timestamp = dataPoint.timestamp;
    }

    /**
     * The maximum number of bytes an upload request should reach.
     * Note: specified constant and "uploadSizeBytes()" is just estimates,
     *       there is actual overhead in posting the data,
     *       so it is possible that the actual size can go slightly more than what is specified.
     *       but should not be significantly larger
     */
    public abstract int uploadSizeBytes();

    /**
     * @return the timestamp of this data point
     */
    @Override
    public long getTimestamp() {
        return timestamp;
    }

    public Map<String, Object> asMapForUpload() {
        HashMap<String, Object> map = new HashMap<>();
        Field[] fields = SdkHelpers.getPersistentFields(getClass());
        try {
            for (Field field : fields) {
                Class<?> type = field.getType();
                // Null fields are skipped. Only strings, primitives, IntValued and enums are
                // emitted; other field types are silently dropped.
                if (field.get(this) != null) {
                    if (String.class.isAssignableFrom(type) || type.isPrimitive()) {
                        map.put(field.getName(), field.get(this));
                    } else if (IntValued.class.isAssignableFrom(type)) {
                        map.put(field.getName(), ((IntValued) field.get(this)).getValue());
                    } else if (type.isEnum()) {
                        map.put(field.getName(), ((Enum) field.get(this)).name());
                    }
                }
            }
        } catch (IllegalAccessException e) {
            SdkLogger.debug("DataPoint", "asMapForUpload", e.toString());
        }
        return map;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof, so subclasses with the same timestamp compare equal through this
        // method; subclasses override it for stricter checks.
        if (!(o instanceof DataPoint)) return false;

        DataPoint dataPoint = (DataPoint) o;

        return timestamp == dataPoint.timestamp;
    }

    @Override
    public int hashCode() {
        return (int) (timestamp ^ (timestamp >>> 32));
    }
}
