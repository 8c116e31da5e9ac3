/*
 * Wraps the LocationSettingsResult from a Google Play location settings check in a
 * GallevoSettingError of type GOOGLE_PLAY_SETTINGS_ERROR so it can be passed through a Parcel.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.LocationSettingsResult;

/**
 * Returned when the Google Play location settings check reports a problem. The wrapped
 * {@link LocationSettingsResult} can be analyzed for the cause.
 */
public final class GooglePlaySettingsError extends GallevoSettingError {

    public static final Parcelable.Creator<GooglePlaySettingsError> CREATOR =
            new Parcelable.Creator<GooglePlaySettingsError>() {

        public GooglePlaySettingsError createFromParcel(Parcel in) {
            return new GooglePlaySettingsError(in);
        }

        public GooglePlaySettingsError[] newArray(int size) {
            return new GooglePlaySettingsError[size];
        }
    };

    public final LocationSettingsResult googlePlaySettingsResult;

    public GooglePlaySettingsError(LocationSettingsResult googlePlaySettingsResult) {
      super(GallevoIssueType.GOOGLE_PLAY_SETTINGS_ERROR);
      this.googlePlaySettingsResult = googlePlaySettingsResult;
    }

    private GooglePlaySettingsError(Parcel in) {
        // Restores the superclass state before the settings result, the same order writeToParcel
        // uses; the two sides must stay in step.
        super(in);
        // The class loader of LocationSettingsResult is passed so the parcel can rebuild that
        // Parcelable type.
        this.googlePlaySettingsResult =
                in.readParcelable(LocationSettingsResult.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the superclass state first; the private Parcel constructor expects it ahead of
        // googlePlaySettingsResult.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(googlePlaySettingsResult, flags);
    }

    @Override
    public int describeContents() { return 0; }

}
