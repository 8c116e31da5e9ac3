/*
 * Marks a source of events that also takes changes to named trace values.
 */
package com.jalvibex.library.events;

public interface EventSource extends TraceValueListener {
}
