/*
 * Receives a named trace's new value as a plain object.
 */
package com.jalvibex.library.events;

public interface TraceValueListener {
    void onValueChanged(String name, Object value);
}
