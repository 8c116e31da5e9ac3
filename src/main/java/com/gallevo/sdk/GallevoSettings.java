/*
 * Bundles the current setting errors and warnings as two read-only lists and parcels them with
 * writeList and readList, errors first.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GallevoSettings implements Parcelable {

    public final List<GallevoSettingError> errors;
    public final List<GallevoSettingWarning> warnings;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeList writes each item with its class name, as readList expects. The two sides
        // must stay in a matching format.
        dest.writeList(errors);
        dest.writeList(warnings);
    }

    /**
     * unmodifiableList wraps rather than copies, so later changes to the caller's lists show
     * through here; a null argument throws NullPointerException.
     */
    public GallevoSettings(List<GallevoSettingError> errors,
                            List<GallevoSettingWarning> warnings) {
        this.errors = Collections.unmodifiableList(errors);
        this.warnings = Collections.unmodifiableList(warnings);
    }

    private GallevoSettings(Parcel in) {
        final List<GallevoSettingError> errors = new ArrayList<>();
        final List<GallevoSettingWarning> warnings = new ArrayList<>();

        // The read order matches the write order: errors, then warnings. Elements come back as
        // their written class, so a GallevoResolvableError stays one.
        in.readList(errors, GallevoSettingError.class.getClassLoader());
        in.readList(warnings, GallevoSettingWarning.class.getClassLoader());

        // Only these fresh ArrayLists are wrapped, so no outside reference can change the
        // unparcelled lists.
        this.errors = Collections.unmodifiableList(errors);
        this.warnings = Collections.unmodifiableList(warnings);
    }

    public static final Creator<GallevoSettings> CREATOR = new Creator<GallevoSettings>() {
        @Override
        public GallevoSettings createFromParcel(Parcel in) {
            return new GallevoSettings(in);
        }

        @Override
        public GallevoSettings[] newArray(int size) {
            return new GallevoSettings[size];
        }
    };
}
