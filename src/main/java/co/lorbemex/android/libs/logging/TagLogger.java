/*
 * Configuration that LoggerImpl reads: the package-private level switch and the LogSink that
 * receives output.
 */
package co.lorbemex.android.libs.logging;

import android.util.Log;

public final class TagLogger {

    private LogSink delegate;
    private int minLevel = Log.VERBOSE;
    private boolean enabled = true;
    private int mode;
    /**
     * Holds LogLevel.ENABLED or LogLevel.DISABLED, not an android.util.Log priority; LoggerImpl
     * drops every message while it is DISABLED.
     */
    int level;

    public TagLogger() {
        level = LogLevel.ENABLED;
    }

    /**
     * Creates a LogcatLogger on the first call and returns that same instance afterwards.
     */
    public final LogSink getDelegate() {
        if (delegate == null) {
            delegate = new LogcatLogger();
        }
        return delegate;
    }
}
