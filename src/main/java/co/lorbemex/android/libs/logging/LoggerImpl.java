/*
 * Formats messages and sends them through a TagLogger's LogSink. Each public method fixes an
 * android.util.Log priority and calls log. log picks a tag, formats the arguments, appends any
 * Throwable's stack trace and passes the result to dispatch. dispatch joins the tags and calls the
 * sink method for that priority. The TagLogger that tag() returns is the same object whose level
 * and delegate this instance reads. log is synchronized, so calls on one instance run one at a
 * time.
 */
package co.lorbemex.android.libs.logging;

import android.util.Log;

import java.util.Arrays;
import java.util.Objects;

final class LoggerImpl implements Logger2 {
    /**
     * A per-thread tag that is used for at most one log call and then removed; when it is absent,
     * the instance tag is used.
     */
    private final ThreadLocal<String> threadTag = new ThreadLocal<>();

    private final TagLogger config = new TagLogger();

    private String tag;

    /**
     * Priorities without a case, and Log.DEBUG, go to the sink's debug method.
     */
    private void dispatch(int priority, String tag, String message) {
        tag = composeTag(tag);
        switch (priority) {
            case Log.VERBOSE:
                config.getDelegate().verbose(tag, message);
                break;
            case Log.INFO:
                config.getDelegate().info(tag, message);
                break;
            case Log.WARN:
                config.getDelegate().warn(tag, message);
                break;
            case Log.ERROR:
                config.getDelegate().error(tag, message);
                break;
            case Log.ASSERT:
                config.getDelegate().wtf(tag, message);
                break;
            case Log.DEBUG:
            default:
                config.getDelegate().debug(tag, message);
                break;
        }
    }

    private synchronized void log(int priority, Throwable t, String message, Object... args) {
        if (config.level == LogLevel.DISABLED) return;

        String tag = threadTag.get();
        if (tag != null) {
            threadTag.remove();
        } else {
            tag = this.tag;
        }

        // Formatting happens only when arguments are given, so a message with a literal "%" and no
        // args is sent unchanged.
        if (args != null && args.length != 0) {
            message = String.format(message, args);
        }

        if (config.level != LogLevel.DISABLED) {
            // The trace is appended after " : ". If getStackTraceString returns "", such as for an
            // UnknownHostException chain, the message simply ends with " : ".
            if (t != null && message != null) {
                message += " : " + LogUtils.getStackTraceString(t);
            }
            if (t != null && message == null) {
                message = LogUtils.getStackTraceString(t);
            }
            if (message == null) {
                message = "No message/exception is set";
            }
            dispatch(priority, tag, message);
        }
    }

    /**
     * An empty tag or one equal to the base tag gives the base tag alone; otherwise the result is
     * joined with "-", e.g. base "App" and "Net" give "App-Net".
     */
    private String composeTag(String tag) {
        if (LogUtils.isEmpty(tag) || LogUtils.contentEquals(this.tag, tag)) {
            return this.tag;
        }
        return this.tag + "-" + tag;
    }

    @Override
    public final TagLogger tag(String tag) {
        Objects.requireNonNull(tag, "tag may not be null");
        if (tag.trim().length() == 0) {
            throw new IllegalStateException("tag may not be empty");
        }
        this.tag = tag;
        return config;
    }

    @Override
    public final void debug(Object o) {
        String message = null;
        if (o != null) {
            // The array is wrapped in an Object[] so deepToString also prints primitive and nested
            // arrays. The substring then drops the added outer brackets: an int[]{1, 2} gives
            // "[[1, 2]]" and then "[1, 2]".
            if (o.getClass().isArray()) {
                message = Arrays.deepToString(new Object[]{o});
                message = message.substring(1, message.length() - 1);
            } else {
                message = o.toString();
            }
        }
        log(Log.DEBUG, null, message);
    }

    @Override
    public final void debug(String message, Object... args) {
        log(Log.DEBUG, null, message, args);
    }

    @Override
    public final void error(Throwable t, String message, Object... args) {
        log(Log.ERROR, t, message, args);
    }

    @Override
    public final void warning(String message, Object... args) {
        log(Log.WARN, null, message, args);
    }

    @Override
    public final void warning(Throwable t, String message, Object... args) {
        log(Log.WARN, t, message, args);
    }

    @Override
    public final void info(String message, Object... args) {
        log(Log.INFO, null, message, args);
    }

    @Override
    public final void verbose(String message, Object... args) {
        log(Log.VERBOSE, null, message, args);
    }
}
