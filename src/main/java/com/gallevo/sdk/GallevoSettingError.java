/*
 * Describes a setting that blocks full operation, identified by one issue type and parcelled as
 * that type's constant name.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class GallevoSettingError implements Parcelable {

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
        // Subclasses call this first and append their own data, so the type name leads the stream.
        dest.writeString(type.name());
    }

    public GallevoSettingError(GallevoIssueType type) {
        this.type = type;
    }

    /**
     * This constructor is package-private so that GallevoResolvableError can chain to it through
     * super(in).
     */
    GallevoSettingError(Parcel in) {
        this.type = GallevoIssueType.valueOf(in.readString());
    }

    /**
     * Builds only the base class; a subclass is rebuilt through its own CREATOR.
     */
    public static final Creator<GallevoSettingError> CREATOR = new Creator<GallevoSettingError>() {
        @Override
        public GallevoSettingError createFromParcel(Parcel in) {
            return new GallevoSettingError(in);
        }

        @Override
        public GallevoSettingError[] newArray(int size) {
            return new GallevoSettingError[size];
        }
    };

}
