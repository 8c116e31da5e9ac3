/*
 * Holds the last orientation derived from the overlay window's size. A change is sent to the
 * EventRecorder as a system trace, and getTraceEvents returns the held value stamped with the
 * current time.
 */
package com.jalvibex.library.events;

import android.content.res.Configuration;

import com.jalvibex.library.events.storage.EventRecorder;
import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.util.HashMap;

/**
 * Records the system traces that follow the app's windows (the orientation, from the size of the
 * window the touch overlay lays out in), and seeds each new capture with their current values.
 */
public class SystemTraceGenerator implements TraceSource {

    private final EventRecorder recorder;
    /**
     * Null until the first size arrives, so no orientation is reported before then.
     */
    private volatile Integer orientation;

    public SystemTraceGenerator(EventRecorder recorder) {
        this.recorder = recorder;
    }

    public void onScreenSizeChanged(int width, int height) {
        // A square window counts as portrait, so width 1080 and height 1080 give
        // ORIENTATION_PORTRAIT.
        final int value = width > height ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;

        // Only a change is recorded, so repeated layouts at one size add no trace. The boxed value
        // is unboxed for the comparison.
        if (orientation == null || orientation != value) {
            orientation = value;
            recorder.addSystemTrace("orientation", new TraceEvent(System.currentTimeMillis(), value));
        }
    }

    @Override
    public HashMap<String, TraceEvent> getTraceEvents() {
        final HashMap<String, TraceEvent> events = new HashMap<>();

        if (orientation != null) {
            // Stamped with the time of the call, not the time the orientation changed.
            events.put("orientation", new TraceEvent(System.currentTimeMillis(), orientation));
        }

        return events;
    }
}
