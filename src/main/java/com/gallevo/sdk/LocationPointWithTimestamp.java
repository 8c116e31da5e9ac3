package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A location point together with the time at which it was recorded.
 */
public class LocationPointWithTimestamp implements Parcelable {
    /**
     * The location point.
     */
    public LocationPoint location;

    /**
     * The Unix timestamp in milliseconds at which the location point was recorded.
     */
    public long timestampMillis;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        LocationPointWithTimestamp other = (LocationPointWithTimestamp) obj;

        if (timestampMillis != other.timestampMillis) {
            return false;
        }

        // A null location equals only another null location with the same timestamp.
        return (location != null) ? location.equals(other.location) : (other.location == null);
    }

    @Override
    public int hashCode() {
        // A null location hashes as 0, so only the timestamp then varies the result.
        int result = (location != null) ? location.hashCode() : 0;
        // The long timestamp is folded by XORing its halves. For example, 4294967297 contributes
        // 0.
        result = 31 * result + (int)(timestampMillis ^ (timestampMillis >>> 32));
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The location may be null; writeParcelable records a null marker, which readParcelable
        // turns back into null.
        dest.writeParcelable(location, flags);
        dest.writeLong(timestampMillis);
    }

    public static final Creator<LocationPointWithTimestamp> CREATOR =
            new Creator<LocationPointWithTimestamp>() {
        public LocationPointWithTimestamp createFromParcel(Parcel in) {
            return new LocationPointWithTimestamp(in);
        }

        public LocationPointWithTimestamp[] newArray(int size) {
            return new LocationPointWithTimestamp[size];
        }
    };

    /**
     * Constructor
     * @param location the location of the point
     * @param timestampMillis the timestamp in milliseconds when this location was recorded
     */
    public LocationPointWithTimestamp(LocationPoint location, long timestampMillis) {
        this.location = location;
        this.timestampMillis = timestampMillis;
    }

    /**
     * Constructor meant to be invoked by Parcelable#Creator.
     */
    private LocationPointWithTimestamp(Parcel in) {
        // Reads location before timestamp, matching writeToParcel. LocationPoint's class loader
        // resolves the stored class name.
        location = in.readParcelable(LocationPoint.class.getClassLoader());
        timestampMillis = in.readLong();
    }
}
