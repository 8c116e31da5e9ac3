/*
 * Implemented by sources that report the latest value of each named trace, keyed by trace name.
 */
package com.jalvibex.library.events;

import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.util.HashMap;

/** Gives the current value of each trace it knows, to seed a new capture. */
public interface TraceListener {
    HashMap<String, TraceEvent> getTraceEvents();
}
