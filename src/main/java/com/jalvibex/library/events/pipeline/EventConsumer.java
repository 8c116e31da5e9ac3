/*
 * Receives events one at a time, typed by the event class.
 */
package com.jalvibex.library.events.pipeline;

/** Sees each event that passed the transformer. */
public interface EventConsumer<T> {
    void onEvent(T e);
}
