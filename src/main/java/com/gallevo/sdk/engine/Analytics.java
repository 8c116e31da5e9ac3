/*
 * Packs a GPS-usage record (trip phase, timestamp, source, count) into a Parcelable and sends it
 * through the app-local broadcaster. The action name and the extra key are the same string.
 * Receivers read the record back through CREATOR. writeToParcel and the private Parcel constructor
 * must keep the same field order.
 */
package com.gallevo.sdk.engine;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public class Analytics implements Parcelable {
    private static final String GpsUsageEvent = "gps_usage_event";
    /**
     * Lets receivers rebuild an Analytics from the broadcast Intent extra through the private
     * Parcel constructor.
     */
    public static final Creator<Analytics> CREATOR = new Creator<Analytics>() {

        public Analytics createFromParcel(Parcel parcel) {
            return new Analytics(parcel);
        }


        public Analytics[] newArray(int i) {
            return new Analytics[i];
        }
    };
    private int count;
    private String source;
    private TripPhase state;
    private long timestamp;

    public enum TripPhase {
        afterTripEnd,
        inTrip,
        falseInDetection;
    }

    public Analytics(TripPhase tripPhase, long j, String str, int i) {
        this.state = tripPhase;
        this.timestamp = j;
        this.source = str;
        this.count = i;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Builds a fresh record for each call and attaches it under the same key that the Intent uses
     * as its action.
     */
    public static void broadcast(Context context, TripPhase tripPhase, long j, String str, int i) {
        LocalBroadcaster.getInstance(context).sendBroadcast(new Intent(GpsUsageEvent).putExtra(GpsUsageEvent, new Analytics(tripPhase, j, str, i)));
    }

    public long getTimestamp() {
        return this.timestamp;
    }


    public int getCount() {
        return this.count;
    }

    public String getSource() {
        return this.source;
    }


    public String getStateName() {
        return this.state.name();
    }


    /**
     * Field order here (state name, timestamp, source, count) must match the reading order in the
     * Parcel constructor. A null state is written as a null string.
     */
    public void writeToParcel(Parcel parcel, int i) {
        String str = null;
        if (this.state != null) {
            str = this.state.name();
        }
        parcel.writeString(str);
        parcel.writeLong(this.timestamp);
        parcel.writeString(this.source);
        parcel.writeInt(this.count);
    }

    private Analytics(Parcel parcel) {
        String stateName = parcel.readString();
        // A null name restores a null state. Any name that is not a TripPhase constant makes
        // valueOf throw IllegalArgumentException.
        this.state = stateName == null ? null : TripPhase.valueOf(stateName);
        this.timestamp = parcel.readLong();
        this.source = parcel.readString();
        this.count = parcel.readInt();
    }
}
