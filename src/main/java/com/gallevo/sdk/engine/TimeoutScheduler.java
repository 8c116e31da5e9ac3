package com.gallevo.sdk.engine;

/**
 * Schedules the trip state machine's timeout, in seconds, replacing any earlier one.
 */
public interface TimeoutScheduler {
    void scheduleTimeout(int timeoutSeconds);
}
