/*
 * A static logging front end. Each call compares the level set through withTag against an
 * android.util.Log priority and, if it passes, hands the message to a Logger2 (a LoggerImpl) for
 * console output. Separately, when a RemoteLogger has been set, the message is formatted and
 * passed to it with a level name, whatever the console level. setSubdomain, setId and flush act
 * only on the reporter and do nothing while it is null. The short-named methods at the end forward
 * to the long forms.
 */
package co.lorbemex.android.libs.logging;

import android.util.Log;

import co.lorbemex.android.common.logging.RemoteLogger;

public final class Logger {
    /**
     * Minimum android.util.Log priority for console output. It starts at 0, which is below every
     * priority, so everything prints until withTag sets it.
     */
    private static int logLevel;
    private static RemoteLogger reporter;
    /**
     * Replaced on every withTag call, so the tag and TagLogger from an earlier call no longer
     * apply.
     */
    private static Logger2 implementation = new LoggerImpl();

    public static void init() {

    }

    /**
     * Creates a <code>TagLogger</code> instance.
     * @param tag the tag value.
     * @return
     */
    public static TagLogger withTag(String tag, int logLevel) {
        implementation = new LoggerImpl();
        // For example, with Log.INFO (4), debug fails 4<=3 and is not printed, while info (4<=4)
        // and warn (4<=5) are printed.
        Logger.logLevel = logLevel;
        return implementation.tag(tag);
    }

    /**
     * Log Debug Messages
     * @param format
     * @param args
     */
    public static void debug(String format, Object... args) {
        if (logLevel <= Log.DEBUG) {
            implementation.debug(format, args);
        }
        // The reporter gets the message even when the level check above suppressed console output,
        // so format and args must be valid for String.format.
        if (reporter != null) reporter.log("debug", String.format(format, args), null);
    }

    /**
     * Log Debug Messages
     * @param o
     */
    public static void debug(Object o) {
        if (logLevel <= Log.DEBUG) {
            implementation.debug(o);
        }
        if (reporter != null) reporter.log("debug", String.format("%s", o), null);
    }

    /**
     * Set the subdomain attached to reported logs
     *
     * @param subdomain Subdomain
     */
    public static void setSubdomain(String subdomain) {
        if (reporter != null) {
            reporter.company = subdomain;
        }
    }

    /**
     * Set the id attached to reported logs; 0 clears it
     *
     * @param id ID
     */
    public static void setId(int id) {
        if (reporter != null) {
            // An id of 0 stores null instead of the text "0".
            if (id == 0) {
                reporter.endUserId = null;
                return;
            }
            reporter.endUserId = String.valueOf(id);
        }
    }

    public static void setReporter(RemoteLogger reporter) {
        Logger.reporter = reporter;
    }

    /**
     * Log information Messages
     * @param format
     * @param args
     */
    public static void info(String format, Object... args) {
        if (logLevel <= Log.INFO) {
            implementation.info(format, args);
        }
        if (reporter != null) reporter.log("info", String.format(format, args), null);
    }

    /**
     * Log Verbose Messages
     * @param format
     * @param args
     */
    public static void verbose(String format, Object... args) {
        if (logLevel <= Log.VERBOSE) {
            implementation.verbose(format, args);
        }
        if (reporter != null) reporter.log("verbose", String.format(format, args), null);
    }

    /**
     * Log Warning Messages
     * @param format
     * @param args
     */
    public static void warn(String format, Object... args) {
        if (logLevel <= Log.WARN) {
            implementation.warning(format, args);
        }
        if (reporter != null) reporter.log("warning", String.format(format, args), null);
    }

    /**
     * Log Warning Messages
     * @param e
     * @param format
     * @param args
     */
    public static void warning(Throwable e, String format, Object... args) {
        if (logLevel <= Log.WARN) {
            implementation.warning(e, format, args);
        }
        if (reporter != null) reporter.log("warning", String.format(format, args), e);
    }

    /**
     * Log Error Messages
     *
     * @param e
     * @param format
     * @param args
     */
    public static void error(Throwable e, String format, Object... args) {
        if (logLevel <= Log.ERROR) {
            implementation.error(e, format, args);
        }
        if (reporter != null) reporter.log("error", String.format(format, args), e);
    }

    /**
     * Flush logs immediately
     */
    public static void flush() {
        if (reporter != null) {
            // Sends the buffered entries and then clears the buffer, so the same entries are not
            // uploaded twice by a later flush.
            reporter.uploadBulk(reporter.buffer.getBuffer());
            reporter.buffer.clear();
        }
    }

    // The short names that the part's classes call.
    public static void init(String tag, int logLevel) { withTag(tag, logLevel); }
    public static void setRemoteLogger(RemoteLogger reporter) { setReporter(reporter); }
    public static void setEndUserId(int id) { setId(id); }
    public static void d(String format, Object... args) { debug(format, args); }
    public static void log(String format, Object... args) { debug(format, args); }
    public static void logFormat(String format, Object... args) { debug(format, args); }
    public static void v(String format, Object... args) { verbose(format, args); }
    public static void i(String format, Object... args) { info(format, args); }
    public static void infof(String format, Object... args) { info(format, args); }
    public static void w(String format, Object... args) { warn(format, args); }
    public static void e(Throwable e, String format, Object... args) { error(e, format, args); }
    public static void logException(Throwable e, String format, Object... args) { error(e, format, args); }

    /** Logs the name of the calling method. */
    public static void trace() { verbose("%s", new Throwable().getStackTrace()[1].getMethodName()); }
    public static void d() { trace(); }
    public static void debug() { trace(); }
    /**
     * These Throwable overloads of d, debug, info and log all report at warning level, to both the
     * console and the reporter.
     */
    public static void d(Throwable e, String format, Object... args) { warning(e, format, args); }
    public static void debug(Throwable e, String format, Object... args) { warning(e, format, args); }
    public static void info(Throwable e, String format, Object... args) { warning(e, format, args); }
    public static void log(Throwable e, String format, Object... args) { warning(e, format, args); }
    /**
     * Passes a null Throwable, so no stack trace is attached.
     */
    public static void error(String format, Object... args) { error(null, format, args); }
    public static void warning(String format, Object... args) { warn(format, args); }
}
