package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Contains information about a drive which started and the state of the user during the drive.
 */
public class DriveStartInfo implements Parcelable {
    /**
     * ID of the drive.
     */
    public String driveId;

    /**
     * Timestamp of when the drive was started. Provides identification together with the driveId.
     */
    public long startTimeMillis;

    /**
     * Location point which was the starting point of the drive.
     */
    public LocationPoint startLocation;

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
     * The insurance period during which this drive occurred.
     */
    public GallevoInsurancePeriod insurancePeriod;

    /**
     * Equal only when all six fields match. driveId must be non-null on the receiver because it is
     * dereferenced without a check.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        DriveStartInfo other = (DriveStartInfo) obj;
        if (startTimeMillis != other.startTimeMillis) {
            return false;
        }

        if (!driveId.equals(other.driveId)) {
            return false;
        }

        // startLocation is compared by value through LocationPoint.equals, and a null matches only
        // another null.
        if ((startLocation != null) ? !startLocation.equals(other.startLocation) :
                (other.startLocation != null)) {
            return false;
        }

        if ((trackingId != null) ? !trackingId.equals(other.trackingId) :
                (other.trackingId != null)) {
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
        // Uses the same six fields as equals, so equal instances hash alike.
        int result = driveId.hashCode();
        // The high and low halves of the long are XORed into one int. For example, 4294967297
        // contributes 1 ^ 1 = 0.
        result = 31 * result + (int)(startTimeMillis ^ (startTimeMillis >>> 32));
        result = 31 * result + ((startLocation != null) ? startLocation.hashCode() : 0);
        result = 31 * result + ((trackingId != null) ? trackingId.hashCode() : 0);
        result = 31 * result + ((sessionId != null) ? sessionId.hashCode() : 0);
        result = 31 * result + ((insurancePeriod != null) ? insurancePeriod.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Null string fields print inside quotes as 'null'.
        return "DriveStartInfo{" +
                "driveId='" + driveId + '\'' +
                ", startTimeMillis=" + startTimeMillis +
                ", startLocation=" + startLocation +
                ", trackingId='" + trackingId + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", insurancePeriod=" + insurancePeriod +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The read order in the Parcel constructor must mirror this order field for field.
        dest.writeString(driveId);
        dest.writeLong(startTimeMillis);
        // writeParcelable stores the class name before the data, and a null location is written as
        // a null marker.
        dest.writeParcelable(startLocation, flags);
        dest.writeString(trackingId);
        dest.writeString(sessionId);
        // The enum travels by name, with null for no period.
        dest.writeString(insurancePeriod == null ? null : insurancePeriod.name());
    }

    public static final Creator<DriveStartInfo> CREATOR = new Creator<DriveStartInfo>() {
        public DriveStartInfo createFromParcel(Parcel in) {
            return new DriveStartInfo(in);
        }

        public DriveStartInfo[] newArray(int size) {
            return new DriveStartInfo[size];
        }
    };

    /**
     * Constructor
     */
    public DriveStartInfo() {
    }

    /**
     * Constructor meant to be invoked by Parcelable#Creator.
     */
    private DriveStartInfo(Parcel in) {
        driveId = in.readString();
        startTimeMillis = in.readLong();
        // LocationPoint's class loader resolves the stored class name. A null marker gives back a
        // null startLocation.
        startLocation = in.readParcelable(LocationPoint.class.getClassLoader());
        trackingId = in.readString();
        sessionId = in.readString();
        String insurancePeriodStr = in.readString();
        // Absent period name leaves insurancePeriod null; an unrecognized name throws from
        // valueOf.
        if (insurancePeriodStr != null) {
            insurancePeriod = GallevoInsurancePeriod.valueOf(insurancePeriodStr);
        }
    }
}
