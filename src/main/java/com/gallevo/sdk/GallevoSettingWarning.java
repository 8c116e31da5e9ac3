/*
 * Describes a setting issue as a warning: one issue type, parcelled as its constant name and read
 * back through valueOf.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class mirrors GallevoSettingError, but it has no subclass that parcels extra data.
 */
public class GallevoSettingWarning implements Parcelable {

    /**
     * Denotes the issue type.
     */
    public final GallevoIssueType type;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole parcel is this one string, so the Parcel constructor reads exactly one value
        // back.
        dest.writeString(type.name());
    }

    public GallevoSettingWarning(GallevoIssueType type) {
        this.type = type;
    }

    /**
     * Package-private, like its GallevoSettingError counterpart; valueOf throws on an unknown
     * name.
     */
    GallevoSettingWarning(Parcel in) {
        this.type = GallevoIssueType.valueOf(in.readString());
    }

    public static final Creator<GallevoSettingWarning> CREATOR = new Creator<GallevoSettingWarning>() {
        @Override
        public GallevoSettingWarning createFromParcel(Parcel in) {
            return new GallevoSettingWarning(in);
        }

        @Override
        public GallevoSettingWarning[] newArray(int size) {
            return new GallevoSettingWarning[size];
        }
    };

}
