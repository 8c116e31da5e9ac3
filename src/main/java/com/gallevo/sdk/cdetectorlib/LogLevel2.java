/*
 * Four log severity levels, each numbered by a private counter in declaration order, so getValue
 * gives LOGLEVEL_DEBUG 0 through LOGLEVEL_ERROR 3.
 */
package com.gallevo.sdk.cdetectorlib;

public enum LogLevel2 {
    LOGLEVEL_DEBUG,
    LOGLEVEL_INFO,
    LOGLEVEL_WARN,
    LOGLEVEL_ERROR;

    private final int ordinalValue = LogLevelCounter.counter++;

    public final int getValue() {
        return ordinalValue;
    }

    private static class LogLevelCounter {

        private static int counter = 0;

    }
}
