/*
 * The default LogSink. Each method forwards the tag and message to android.util.Log at the
 * matching priority, with wtf going to Log.wtf.
 */
package co.lorbemex.android.libs.logging;

import android.util.Log;

final class LogcatLogger implements LogSink {
    @Override
    public final void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    @Override
    public final void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    @Override
    public final void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    @Override
    public final void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    @Override
    public final void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    @Override
    public final void wtf(String tag, String msg) {
        Log.wtf(tag, msg);
    }
}
