package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Key-value pair of Strings.
 */
public class GallevoTagInfo implements Parcelable {
    private String key;
    private String value;

    /**
     * This constructor requires a key-value pair to initialise.
     *
     * @param key a non null key string
     * @param value a non null value string.
     */

    public GallevoTagInfo(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Field order here must match writeToParcel, since strings are read back in the order they
     * were written: key, then value.
     */
    private GallevoTagInfo(Parcel in) {
        key = in.readString();
        value = in.readString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GallevoTagInfo)) return false;

        GallevoTagInfo that = (GallevoTagInfo) o;

        // A null key or value throws a NullPointerException here, as the public constructor does
        // not reject nulls.
        if (!key.equals(that.key)) return false;
        return value.equals(that.value);
    }

    /**
     * @return key part of the (key, value) pair.
     */
    public String getKey() {
        return key;
    }

    /**
     * @return value part of the (key, value) pair.
     */
    public String getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        // Like equals, this throws on a null key or value; two equal tags always get the same
        // hash.
        String keyHash = key;
        String valueHash = value;

        return keyHash.hashCode() * 31 + valueHash.hashCode();
    }

    @Override
    public String toString() {
        return "GallevoTagInfo{" + 
                "key='" + key + '\'' +
                ", value='" + value + '\'' +
                '}';
    }

    /**
     * Android uses this to rebuild tags from a Parcel, so it must stay public, static and named
     * CREATOR.
     */
    public static final Creator<GallevoTagInfo> CREATOR = new Creator<GallevoTagInfo>() {
        @Override
        public GallevoTagInfo createFromParcel(Parcel p) {
            return new GallevoTagInfo(p);
        }

        @Override
        public GallevoTagInfo[] newArray(int size) {
            return new GallevoTagInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writing order is the contract with the Parcel constructor; reordering these two lines
        // swaps key and value on read.
        dest.writeString(key);
        dest.writeString(value);
    }
}
