/*
 * Immutable event record carrying a detection state, timestamp, trip start reason, index, trip id,
 * flags, score, duration and source, and it can travel through an Android Parcel. writeToParcel
 * and the private Parcel constructor must agree on field order. Enums are sent as their name
 * strings, and nulls are kept.
 */
package com.gallevo.sdk.engine;

import android.os.Parcel;
import android.os.Parcelable;

public class DrivingEvent implements Parcelable{
    private final DetectionState detectionState;

    private final long timestamp;

    private final TripStartReason tripStartReason;

    private final int index;

    private final String tripId;

    private final int flags;

    private final int score;

    private final long durationMillis;

    private final String source;

    public int getScore() {
        return score;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public DetectionState getDetectionState() {
        return detectionState;
    }

    public String getTripId() {
        return tripId;
    }

    public int getIndex() {
        return index;
    }

    public int getFlags() {
        return flags;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public String getTripStartReasonName() {
        return tripStartReason.name();
    }

    public String getSource() {
        return source;
    }

    /**
     * Android finds this static CREATOR field by name to rebuild instances and arrays from a
     * Parcel. Single instances go through the private Parcel constructor.
     */
    public static final Creator<DrivingEvent> CREATOR = new Creator<DrivingEvent>() {
        public DrivingEvent createFromParcel(Parcel source) { return new DrivingEvent(source); }
        public DrivingEvent[] newArray(int size) { return new DrivingEvent[size]; }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Enums are written by name, so renaming a constant makes valueOf fail when reading a
        // parcel written before the rename. A null enum is written as a null string.
        out.writeString(detectionState == null ? null : detectionState.name());
        out.writeLong(timestamp);
        out.writeString(tripStartReason == null ? null : tripStartReason.name());
        out.writeInt(index);
        out.writeString(tripId);
        // this.flags is the field; the bare name here would be the writeToParcel parameter.
        out.writeInt(this.flags);
        out.writeInt(score);
        out.writeLong(durationMillis);
        out.writeString(source);
    }

    /**
     * Fields are stored as given, with no null or range checks.
     */
    public DrivingEvent(
            DetectionState detectionState,
            long timestamp,
            TripStartReason tripStartReason,
            int index,
            String tripId,
            int flags,
            int score,
            long durationMillis,
            String source) {
        this.detectionState = detectionState;
        this.timestamp = timestamp;
        this.tripStartReason = tripStartReason;
        this.index = index;
        this.tripId = tripId;
        this.flags = flags;
        this.score = score;
        this.durationMillis = durationMillis;
        this.source = source;
    }

    /**
     * Reads fields in the order writeToParcel wrote them; changing one order without the other
     * corrupts every later field. A null name is read back as a null enum.
     */
    private DrivingEvent(Parcel in) {
        String stateName = in.readString();
        detectionState = stateName == null ? null : DetectionState.valueOf(stateName);
        timestamp = in.readLong();
        String reasonName = in.readString();
        tripStartReason = reasonName == null ? null : TripStartReason.valueOf(reasonName);
        index = in.readInt();
        tripId = in.readString();
        flags = in.readInt();
        score = in.readInt();
        durationMillis = in.readLong();
        source = in.readString();
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
