/*
 * Maps each level to android.util.Log's constant, for example Warning to Log.WARN. getIntValue
 * returns that constant for use with the platform's log calls.
 */
package com.jalvibex.library.events;

import android.util.Log;

/** Levels of the app's logs, as the platform numbers them. */
public enum JalvibexLogLevel {
    Verbose(Log.VERBOSE),
    Debug(Log.DEBUG),
    Info(Log.INFO),
    Warning(Log.WARN),
    Error(Log.ERROR);

    private final int value;

    JalvibexLogLevel(int value) {
        this.value = value;
    }

    public int getIntValue() {
        return value;
    }
}
