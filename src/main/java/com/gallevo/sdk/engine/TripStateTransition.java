/*
 * Carries the two ends of a state change and parcels them as enum names so the pair can travel in
 * a broadcast Intent extra. writeToParcel and the Parcel constructor use the same order: from,
 * then to.
 */
package com.gallevo.sdk.engine;

import android.os.Parcel;
import android.os.Parcelable;

public class TripStateTransition implements Parcelable {

    private DetectionState fromState;
    private DetectionState toState;

    public String getFromState() {
        return fromState.name();
    }

    public String getToState() {
        return toState.name();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null state is written as a null string rather than a name.
        dest.writeString(this.fromState == null ? null : this.fromState.name());
        dest.writeString(this.toState == null ? null : this.toState.name());
    }

    public TripStateTransition(DetectionState fromState, DetectionState toState) {
        this.fromState = fromState;
        this.toState = toState;
    }

    private TripStateTransition(Parcel in) {
        String from, to;
        from = in.readString();
        // valueOf rebuilds the constant by name, so sender and receiver must share the same
        // DetectionState constants.
        this.fromState = DetectionState.valueOf(from);
        to = in.readString();
        this.toState = DetectionState.valueOf(to);
    }

    public static final Parcelable.Creator<TripStateTransition> CREATOR =
            new Parcelable.Creator() {
        @Override
        public TripStateTransition createFromParcel(Parcel in) {
            return new TripStateTransition(in);
        }

        @Override
        public TripStateTransition[] newArray(int size) {
            return new TripStateTransition[size];
        }
    };
}
