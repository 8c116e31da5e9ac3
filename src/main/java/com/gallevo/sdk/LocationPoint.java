package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A point on the map.
 */
public class LocationPoint implements Parcelable {
    /**
     * The latitude of this point.
     */
    public double latitude;

    /**
     * The longitude of this point.
     */
    public double longitude;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        LocationPoint other = (LocationPoint)obj;

        // Double.compare is used instead of ==, so NaN equals NaN and 0.0 differs from -0.0. This
        // matches the bitwise hashing in hashCode.
        if (Double.compare(other.latitude, latitude) != 0) {
            return false;
        }
        return (Double.compare(other.longitude, longitude) == 0);

    }

    @Override
    public int hashCode() {
        long temp;
        // doubleToLongBits keeps hashCode consistent with the Double.compare checks in equals.
        temp = Double.doubleToLongBits(latitude);
        // The 64 bits are folded into 32 by XORing the high half into the low half.
        int result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Latitude is written before longitude, and the Parcel constructor reads them in that
        // order.
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    public static final Creator<LocationPoint> CREATOR = new Creator<LocationPoint>() {
        public LocationPoint createFromParcel(Parcel in) {
            return new LocationPoint(in);
        }

        public LocationPoint[] newArray(int size) {
            return new LocationPoint[size];
        }
    };

    /**
     * Constructor
     * @param latitude the latitude of the new point
     * @param longitude the longitude of the new point
     */
    public LocationPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Constructor meant to be invoked by Parcelable#Creator.
     */
    private LocationPoint(Parcel in) {
        // Reads latitude then longitude, mirroring writeToParcel.
        latitude = in.readDouble();
        longitude = in.readDouble();
    }
}
