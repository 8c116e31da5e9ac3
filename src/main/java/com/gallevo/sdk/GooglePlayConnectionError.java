/*
 * Wraps a Google Play Services ConnectionResult in a GallevoSettingError of type
 * GOOGLE_PLAY_CONNECTION_ERROR so it can be passed through a Parcel.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;

/**
 * Returned when the connection to Google Play Services fails.
 */
public final class GooglePlayConnectionError extends GallevoSettingError {

    public static final Parcelable.Creator<GooglePlayConnectionError> CREATOR =
            new Parcelable.Creator<GooglePlayConnectionError>() {

        public GooglePlayConnectionError createFromParcel(Parcel in) {
            return new GooglePlayConnectionError(in);
        }

        public GooglePlayConnectionError[] newArray(int size) {
            return new GooglePlayConnectionError[size];
        }
    };

    public final ConnectionResult connectionResult;

    public GooglePlayConnectionError(ConnectionResult connectionResult) {
        super(GallevoIssueType.GOOGLE_PLAY_CONNECTION_ERROR);
        this.connectionResult = connectionResult;
    }

    private GooglePlayConnectionError(Parcel in) {
        // The superclass state comes first, then the ConnectionResult, matching the order in
        // writeToParcel; changing either order would misread the parcel.
        super(in);
        // The class loader of ConnectionResult lets the parcel find that Parcelable type when
        // rebuilding it.
        this.connectionResult =
                in.readParcelable(ConnectionResult.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must run before writing connectionResult, because the Parcel constructor reads the
        // superclass state first.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(connectionResult, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
