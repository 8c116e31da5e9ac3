/*
 * Holds one detected driving event and moves it across Android Parcels. writeToParcel and the
 * private Parcel constructor form a matched pair: enums travel as their constant names, timestamps
 * as longs, locations as nested Parcelables, and each of the two optional parts follows an int
 * presence flag. A change to the field order on one side must be made on the other too, or reads
 * shift onto the wrong values. equals and hashCode cover the same eight fields, so equal events
 * hash alike.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * GallevoEvent is an object that represents a driving event that was identified by the Gallevo SDK.
 */
public class GallevoEvent implements Parcelable {

    /**
     * Type of a driving event. e.g. Hard Brake.
     */
    public GallevoEventType eventType;

    /**
     * Indicates the time when the driving event was observed in the drive.
     * The duration an event was observed can be measured using
     * {@link GallevoEvent#endTimestampMillis} - {@link GallevoEvent#startTimestampMillis}
     *
     * Represented in milliseconds.
     */
    public long startTimestampMillis;

    /**
     * Indicates the time when the driving event ended in the drive.
     * The duration an event was observed can be measured using
     * {@link GallevoEvent#endTimestampMillis} - {@link GallevoEvent#startTimestampMillis}
     *
     * Represented in milliseconds.
     */
    public long endTimestampMillis;

    /**
     * The location where the event started.
     */
    public LocationPoint startLocation;

    /**
     * The location where the event ended.
     */
    public LocationPoint endLocation;

    /**
     * Severity of the driving event.
     */
    public GallevoEventSeverity severity;

    /**
     * May be null; writeToParcel then writes a 0 flag and no name.
     */
    public GallevoTurnDirection turnDirection;

    /**
     * May be null; when set, its three doubles are parcelled inline after a 1 flag.
     */
    public SpeedingInfo speedingInfo;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means an instance of a subclass never equals a plain GallevoEvent.
        if (o == null || getClass() != o.getClass()) return false;

        GallevoEvent that = (GallevoEvent) o;

        if (startTimestampMillis != that.startTimestampMillis) return false;
        if (endTimestampMillis != that.endTimestampMillis) return false;
        if (eventType != that.eventType) return false;
        if (startLocation != null ? !startLocation.equals(that.startLocation) : that.startLocation != null)
            return false;
        if (endLocation != null ? !endLocation.equals(that.endLocation) : that.endLocation != null)
            return false;
        if (severity != that.severity) return false;
        if (turnDirection != null ? !turnDirection.equals(that.turnDirection) : that.turnDirection != null)
            return false;
        return speedingInfo != null ? speedingInfo.equals(that.speedingInfo) : that.speedingInfo == null;

    }

    @Override
    public int hashCode() {
        // eventType and severity are dereferenced without a null check, so both must be set before
        // hashing, as they must be before parcelling.
        int result = eventType.hashCode();
        // Folds the 64-bit value into 32 bits by XORing its halves; for example 4294967297
        // (0x100000001) has halves 1 and 1 and folds to 0.
        result = 31 * result + (int) (startTimestampMillis ^ (startTimestampMillis >>> 32));
        result = 31 * result + (int) (endTimestampMillis ^ (endTimestampMillis >>> 32));
        result = 31 * result + (startLocation != null ? startLocation.hashCode() : 0);
        result = 31 * result + (endLocation != null ? endLocation.hashCode() : 0);
        result = 31 * result + severity.hashCode();
        result = 31 * result + (speedingInfo != null ? speedingInfo.hashCode() : 0);
        result = 31 * result + (turnDirection != null ? turnDirection.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Names are written rather than ordinals, so the order of enum constants does not matter
        // to the stream, but renaming a constant breaks reading, since valueOf throws on an
        // unknown name.
        out.writeString(eventType.name());
        out.writeLong(startTimestampMillis);
        out.writeLong(endTimestampMillis);
        out.writeParcelable(startLocation, flags);
        out.writeParcelable(endLocation, flags);
        out.writeString(severity.name());
        // The reader treats any nonzero int as present, so the 1 or 0 here marks whether a name
        // follows.
        if (turnDirection != null) {
            out.writeInt(1);
            out.writeString(turnDirection.name());
        } else {
            out.writeInt(0);
        }
        if (speedingInfo != null) {
            out.writeInt(1);
            // The order must match SpeedingInfo's Parcel constructor: limit, max, then average.
            out.writeDouble(speedingInfo.speedLimit);
            out.writeDouble(speedingInfo.maxSpeed);
            out.writeDouble(speedingInfo.avgSpeed);
        } else {
            out.writeInt(0);
        }
    }

    /**
     * Android looks up this public static field by name to rebuild instances; newArray returns an
     * array of nulls.
     */
    public static final Parcelable.Creator<GallevoEvent> CREATOR =
            new Parcelable.Creator<GallevoEvent>() {
                public GallevoEvent createFromParcel(Parcel in) {
                    return new GallevoEvent(in);
                }

                public GallevoEvent[] newArray(int size) {
                    return new GallevoEvent[size];
                }
            };

    /**
     * Leaves every field null or zero; eventType and severity must be assigned before hashCode or
     * writeToParcel is called.
     */
    public GallevoEvent() {
    }

    private GallevoEvent(Parcel in) {
        this.eventType = GallevoEventType.valueOf(in.readString());
        this.startTimestampMillis = in.readLong();
        this.endTimestampMillis = in.readLong();
        this.startLocation = (LocationPoint) in.readParcelable(LocationPoint.class.getClassLoader());
        this.endLocation = (LocationPoint) in.readParcelable(LocationPoint.class.getClassLoader());
        this.severity = GallevoEventSeverity.valueOf(in.readString());
        // An absent turn direction leaves the field null, matching an event built without one.
        boolean isTurnDirectionPresent = in.readInt() != 0;
        if (isTurnDirectionPresent) {
            this.turnDirection = GallevoTurnDirection.valueOf(in.readString());
        }
        boolean isSpeedingInfoPresent = in.readInt() != 0;
        if (isSpeedingInfoPresent) {
            this.speedingInfo = new SpeedingInfo(in);
        }
    }

    /**
     * Not Parcelable itself; the outer event writes and reads its doubles directly.
     */
    public static class SpeedingInfo {

        public double speedLimit;
        public double maxSpeed;
        public double avgSpeed;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SpeedingInfo that = (SpeedingInfo) o;

            // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, matching
            // doubleToLongBits in hashCode so equal values hash alike.
            if (Double.compare(that.speedLimit, speedLimit) != 0) return false;
            if (Double.compare(that.maxSpeed, maxSpeed) != 0) return false;
            return Double.compare(that.avgSpeed, avgSpeed) == 0;

        }

        @Override
        public int hashCode() {
            int result;
            long temp;
            temp = Double.doubleToLongBits(speedLimit);
            result = (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(maxSpeed);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(avgSpeed);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            return result;
        }

        public SpeedingInfo() {

        }

        /**
         * Only GallevoEvent's Parcel constructor calls this, right after reading a nonzero
         * presence flag.
         */
        private SpeedingInfo(Parcel in) {
            this.speedLimit = in.readDouble();
            this.maxSpeed = in.readDouble();
            this.avgSpeed = in.readDouble();
        }

    }

}
