/*
 * A trace's value at a moment; the two-argument constructor takes the timestamp.
 */
package com.jalvibex.library.serverapi.data.event;

/** One value of a trace at a time. */
public class TraceEvent extends Event {
    private static final long serialVersionUID = 1L;

    public Object value;
    /** The value handed to the value listener, when it differs from the stored one. */
    public transient Object valueForListener;

    public TraceEvent() {
    }

    public TraceEvent(long timestamp, Object value) {
        super(timestamp);
        this.value = value;
    }
}
