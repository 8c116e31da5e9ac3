package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Contains information about a drive which resumed and the motion gap that caused the drive
 * stop.
 */
public class DriveResumeInfo implements Parcelable {
    /**
     * ID of the resumed drive.
     */
    public String driveId;

    /**
     * Timestamp of when the drive was started. Provides identification together with the driveId.
     */
    public long startTimeMillis;

    /**
     * The value passed in a
     * {@link Gallevo#startDrive(Context, String, GallevoOperationCallback) startDrive} call when
     * a drive is initiated manually. If a drive is not initiated manually, this value will be
     * {@code null}.
     */
    public String trackingId;

    /**
     * The value of the sessionId passed in a
     * {@link Gallevo#startSession(Context, String) startSession} call for the session during
     * which the drive was initiated, or {@code null}.
     */
    public String sessionId;

    /**
     * The timestamp of when the motion gap started.
     */
    public long driveGapStartTimestampMillis;

    /**
     * The timestamp of when the motion gap ended.
     */
    public long driveGapEndTimestampMillis;

    /**
     * The insurance period during which this motion gap occurred.
     */
    public GallevoInsurancePeriod insurancePeriod;

    /**
     * Two instances are equal only when all seven fields match. driveId is dereferenced directly,
     * so it must be non-null on the receiver.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        DriveResumeInfo other = (DriveResumeInfo) obj;

        // The primitive timestamps are compared before any object field.
        if (startTimeMillis != other.startTimeMillis) {
            return false;
        }

        if (driveGapStartTimestampMillis != other.driveGapStartTimestampMillis) {
            return false;
        }

        if (driveGapEndTimestampMillis != other.driveGapEndTimestampMillis) {
            return false;
        }

        if (!driveId.equals(other.driveId)) {
            return false;
        }

        // Null-safe comparison: two null trackingIds count as equal, but a null and a non-null do
        // not.
        if ((trackingId != null) ? !trackingId.equals(other.trackingId) : (other.trackingId != null)) {
            return false;
        }

        if ((insurancePeriod != null) ? !insurancePeriod.equals(other.insurancePeriod) :
                (other.insurancePeriod != null)) {
            return false;
        }

        return (sessionId != null) ? sessionId.equals(other.sessionId) : (other.sessionId == null);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal objects share a hash. Any
        // field added to equals must be added here too.
        int result = driveId.hashCode();
        // Folds the long into an int by XORing its high and low 32-bit halves. For example,
        // 4294967297 (2^32 + 1) has halves 1 and 1, so it contributes 0.
        result = 31 * result + (int)(startTimeMillis ^ (startTimeMillis >>> 32));
        result = 31 * result + ((trackingId != null) ? trackingId.hashCode() : 0);
        result = 31 * result + ((sessionId != null) ? sessionId.hashCode() : 0);
        result = 31 * result + (int)(driveGapStartTimestampMillis ^
                (driveGapStartTimestampMillis >>> 32));
        result = 31 * result + (int)(driveGapEndTimestampMillis ^
                (driveGapEndTimestampMillis >>> 32));
        result = 31 * result + ((insurancePeriod != null) ? insurancePeriod.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor exactly, because
        // Parcel fields carry no names.
        dest.writeString(driveId);
        dest.writeLong(startTimeMillis);
        dest.writeString(trackingId);
        dest.writeString(sessionId);
        dest.writeLong(driveGapStartTimestampMillis);
        dest.writeLong(driveGapEndTimestampMillis);
        // The enum is written by constant name, and null stands for no insurance period. Renaming
        // a constant stops valueOf from reading older parcels.
        dest.writeString(insurancePeriod == null ? null : insurancePeriod.name());
    }

    /**
     * Parcelable requires this CREATOR to rebuild instances from a Parcel.
     */
    public static final Creator<DriveResumeInfo> CREATOR = new Creator<DriveResumeInfo>() {
        public DriveResumeInfo createFromParcel(Parcel in) {
            return new DriveResumeInfo(in);
        }

        public DriveResumeInfo[] newArray(int size) {
            return new DriveResumeInfo[size];
        }
    };

    /**
     * Constructor
     */
    public DriveResumeInfo() {
    }

    /**
     * Constructor meant to be invoked by Parcelable#Creator.
     */
    private DriveResumeInfo(Parcel in) {
        // Reads fields in the same order writeToParcel wrote them.
        driveId = in.readString();
        startTimeMillis = in.readLong();
        trackingId = in.readString();
        sessionId = in.readString();
        driveGapStartTimestampMillis = in.readLong();
        driveGapEndTimestampMillis = in.readLong();
        String insurancePeriodStr = in.readString();
        // A null name restores a null insurancePeriod. An unknown name makes valueOf throw
        // IllegalArgumentException.
        if (insurancePeriodStr != null) {
            insurancePeriod = GallevoInsurancePeriod.valueOf(insurancePeriodStr);
        }
    }
}
