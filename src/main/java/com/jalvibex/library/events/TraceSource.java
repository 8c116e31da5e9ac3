/*
 * Marks a trace provider and adds nothing to TraceListener.
 */
package com.jalvibex.library.events;

public interface TraceSource extends TraceListener {
}
