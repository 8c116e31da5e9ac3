package com.gallevo.sdk.engine;

/**
 * Timeout settings of a TripStateMachine; the machine's own getTimeout() gives the value in use.
 */
public class TimeoutConfig {
}
