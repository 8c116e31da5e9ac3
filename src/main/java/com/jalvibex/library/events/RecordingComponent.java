/*
 * Started and stopped with the recording. As a TraceSource it also gives its current trace values.
 */
package com.jalvibex.library.events;

/** A part of the recording that is started and stopped with it. */
public interface RecordingComponent extends TraceSource {
    void start();

    void stop();
}
