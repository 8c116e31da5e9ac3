/*
 * A typed stage that filters or rewrites one event at a time.
 */
package com.jalvibex.library.events.pipeline;

/** Changes or drops (returns null) each event; isLimited tells that it drops all from now on. */
public interface EventTransformer<T> {
    T filter(T e);

    boolean isLimited();
}
