/*
 * Immutable value pairing the reason a trip started with an optional from/to activity pair and a
 * label. Each field is set once by one of the two constructors and is only read through the
 * getters.
 */
package com.gallevo.sdk.engine;

import com.gallevo.sdk.data.RecognizedActivity;

public class ActivityTransition {
    private final RecognizedActivity fromActivity;

    private final RecognizedActivity toActivity;

    private final TripStartReason startReason;

    private final String label;

    /**
     * Reason-only form: the two activities and the label are left null, so callers of those
     * getters must expect null.
     */
    public ActivityTransition(TripStartReason startReason) {
        this.startReason = startReason;

        this.fromActivity = null;
        this.toActivity = null;
        this.label = null;
    }

    public RecognizedActivity getToActivity() {
        return toActivity;
    }

    public RecognizedActivity getFromActivity() {
        return fromActivity;
    }

    public String getLabel() {
        return label;
    }

    public TripStartReason getStartReason() {
        return startReason;
    }

    public ActivityTransition(
            final TripStartReason startReason,
            final RecognizedActivity fromActivity,
            final RecognizedActivity toActivity,
            final String label) {
        this.toActivity = toActivity;
        this.startReason = startReason;
        this.fromActivity = fromActivity;
        this.label = label;
    }
}
