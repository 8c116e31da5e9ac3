/*
 * Prints each line to the Android log under one fixed tag, with the caller's tag as a prefix. For
 * internal lines it also builds an InternalLogEvent and hands it to the current LibraryContext's
 * event recorder. Every public method ends in log, where the level and the internal flag decide
 * which of the two outputs happen.
 */
package com.jalvibex.library.util;

import android.util.Log;

import com.jalvibex.library.LibraryContext;
import com.jalvibex.library.serverapi.data.event.InternalLogEvent;

/**
 * The library's own log: every line goes to the Android log under the library's tag; warnings
 * and errors are also kept as internal log events of the session.
 */
public final class Logger {

    /**
     * Gates only the Android-log output of DEBUG and VERBOSE lines; internal events are made
     * whatever its value.
     */
    public static volatile boolean debugEnabled;

    private Logger() {
    }

    public static void d(String tag, String message) {
        debug(tag, message, false);
    }

    public static void debug(String tag, String message) {
        debug(tag, message, false);
    }

    public static void debug(String tag, String message, boolean internal) {
        log(Log.DEBUG, tag, message, null, internal);
    }

    public static void trace(String tag, String message) {
        log(Log.VERBOSE, tag, message, null, false);
    }

    public static void info(String tag, String message) {
        info(tag, message, false);
    }

    public static void info(String tag, String message, boolean internal) {
        log(Log.INFO, tag, message, null, internal);
    }

    public static void warn(String tag, String message) {
        log(Log.WARN, tag, message, null, true);
    }

    public static void warning(String tag, String message) {
        warn(tag, message);
    }

    /** Returns the internal log event that records the error. */
    public static InternalLogEvent error(String tag, String message, Throwable error) {
        return log(Log.ERROR, tag, message, error, true);
    }

    private static InternalLogEvent log(int level, String tag, String message, Throwable error, boolean internal) {
        // INFO, WARN and ERROR always print. An internal debug line with this flag off is not
        // printed but is still recorded.
        if (level >= Log.INFO || debugEnabled) {
            Log.println(level, "Jalvibex", tag + ": " + message + (error != null ? "\n" + Log.getStackTraceString(error) : ""));
        }

        if (!internal) {
            return null;
        }

        // The event text carries only the error's toString, while the printed line gets the full
        // stack trace.
        final InternalLogEvent event = new InternalLogEvent()
                .withMessage(tag + ": " + message + (error != null ? ": " + error : ""));
        event.level = level;

        final LibraryContext context = LibraryContext.getInstance();

        // With no context or no recorder, the event is still built and returned, just not kept.
        if (context != null && context.getEventRecorder() != null) {
            context.getEventRecorder().addInternalLog(event);
        }

        return event;
    }
}
