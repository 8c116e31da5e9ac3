package com.gallevo.sdk.engine;

/**
 * Handed to a detection state when it is entered: sets the state's timeout, in seconds, after
 * which the trip state machine processes a timeout; -1 cancels it.
 */
public interface TransitionContext {
    void update(int timeoutSeconds);
}
