package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Score for a drive
 */
public class DriveScore implements Parcelable {
    /**
     * The score of the drive. A value of -1 indicates that the score could not be computed.
     */
    public int gallevoScore = -1;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        DriveScore other = (DriveScore) obj;
        // Equality rests on the single score, so two uncomputed scores (-1) are equal.
        return (gallevoScore == other.gallevoScore);
    }

    @Override
    public int hashCode() {
        // The score is its own hash, which stays consistent with equals.
        return gallevoScore;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(gallevoScore);
    }

    public static final Creator<DriveScore> CREATOR = new Creator<DriveScore>() {
        public DriveScore createFromParcel(Parcel in) {
            return new DriveScore(in);
        }

        public DriveScore[] newArray(int size) {
            return new DriveScore[size];
        }
    };

    /**
     * Constructor
     */
    public DriveScore() {
    }

    /**
     * Constructor meant to be invoked by Parcelable#Creator.
     */
    private DriveScore(Parcel in) {
        // Reads back whatever score was written, including -1. The field's -1 default only applies
        // to the public constructor.
        gallevoScore = in.readInt();
    }
}
