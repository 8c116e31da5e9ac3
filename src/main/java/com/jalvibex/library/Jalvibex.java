/*
 * Static entry points that pass the app's start and stop calls on to the single LibraryContext.
 */
package com.jalvibex.library;

import android.app.Application;

/** The library's front door: the app starts the session capture here. */
public final class Jalvibex {

    /**
     * Also passed to NativeCrashHandler as its tag when LibraryContext starts.
     */
    public static final String LOG_TAG = "Jalvibex";

    /**
     * Private so that the class offers only static methods.
     */
    private Jalvibex() {
    }

    /**
     * Starts the capture for the app with the app token its server knows it by, on the given
     * platform ("android", "react", ...). A second call does nothing.
     */
    public static void start(Application application, String appToken, String platform) {
        LibraryContext.start(application, appToken, platform);
    }

    /** Stops recording touches and events. */
    public static void stop() {
        // Before any start there is no context, so stop then does nothing.
        LibraryContext context = LibraryContext.getInstance();
        if (context != null) {
            context.stop();
        }
    }
}
