package com.gallevo.sdk;

import android.content.Intent;
import android.os.Parcel;

/**
 * Extends a setting error with an optional Intent. Parcelling relies on the superclass writing and
 * reading its type first.
 */
public class GallevoResolvableError extends GallevoSettingError {

    /**
     * Intent which can be started to navigate to the relevant screen.
     *
     * This intent should only be used if it is not null else the
     * {@link GallevoSettingError#type} should be used to fix the error.
     */
    public final Intent navigableIntent;

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The superclass data goes first so that the Parcel constructor's call to super(in)
        // consumes it before navigableIntent is read.
        super.writeToParcel(out, flags);
        out.writeParcelable(navigableIntent, flags);
    }

    public GallevoResolvableError(GallevoIssueType type, Intent navigableIntent) {
        super(type);
        this.navigableIntent = navigableIntent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private GallevoResolvableError(Parcel in) {
        super(in);
        // A null navigableIntent survives the parcel round trip as null.
        this.navigableIntent = in.readParcelable(Intent.class.getClassLoader());
    }

    public static final Creator<GallevoResolvableError> CREATOR = new Creator<GallevoResolvableError>() {
        @Override
        public GallevoResolvableError createFromParcel(Parcel in) {
            return new GallevoResolvableError(in);
        }

        @Override
        public GallevoResolvableError[] newArray(int size) {
            return new GallevoResolvableError[size];
        }
    };
}
