/*
 * Stand-in for the voice-call client library (com.twilio:voice-android), whose served AAR needs
 * native code that this JVM can't load. A call "connects" by posting its parameters to the voice
 * URL that the access token carries (the support API server stand-in issues such tokens), and
 * reports the answer through Call.Listener on the main thread.
 */
package com.twilio.voice;

import android.content.Context;

public final class Voice {

    private static LogLevel logLevel = LogLevel.ERROR;

    private Voice() {
    }

    public static String getVersion() {
        return "6.9.0-stand-in";
    }

    public static void setLogLevel(LogLevel level) {
        // Only stored and never read, so unlike the library this changes no logging.
        logLevel = level;
    }

    public static Call connect(Context context, ConnectOptions options, Call.Listener listener) {
        Call call = new Call(options, listener);
        call.start();
        return call;
    }
}
