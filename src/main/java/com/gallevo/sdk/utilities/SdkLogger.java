package com.gallevo.sdk.utilities;

import android.os.Looper;
import android.util.Log;

import com.gallevo.sdk.data.SdkLogEntry;
import com.gallevo.sdk.engine.LogLevelSetting;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Locale;

/**
 * SDK Logger class. Gallevo SDK needs/uses this class for all the logging work.
 */
public class SdkLogger {

    /**
     * Entries below this Android log priority never reach the log file; logcat output is
     * unaffected.
     */
    private static int minLevel = Log.INFO;
    /**
     * Log level for default logging in Gallevo SDK.
     *
     * @param message debug message
     * @param extra   extra params to pass on to the logger
     */
    public static void debugDefault(String message, Object... extra) {
        log("GallevoSDKDebug", "GallevoLogger", Log.DEBUG, null, message, extra);
    }

    /**
     * Log level for error logging in Gallevo SDK.
     * @param extraId tag under which the message is logged
     * @param component component from where the high level method is logged
     * @param message debug message
     * @param extra extra params to pass on to the logger
     */
    public static void error(String extraId, String component, String message, Object... extra) {
        log(extraId, component, Log.ERROR, null, message, extra);
    }

    /**
     * Log level for INFO logging in Gallevo SDK.
     * @param extraId tag under which the message is logged
     * @param component component from where the high level method is logged
     * @param message debug message
     * @param extra extra params to pass on to the logger
     */
    public static void info(String extraId, String component, String message, Object... extra) {
        log(extraId, component, Log.INFO, null, message, extra);
    }

    /**
     * Log level for Verbose logging in Gallevo SDK.
     * @param extraId tag under which the message is logged
     * @param component component from where the high level method is logged
     * @param message debug message
     * @param extra extra params to pass on to the logger
     */
    public static void verbose(String extraId, String component, String message, Object... extra) {
        log(extraId, component, Log.VERBOSE, null, message, extra);
    }

    /**
     * Log level for warning logging in Gallevo SDK.
     * @param extraId tag under which the message is logged
     * @param component component from where the high level method is logged
     * @param message debug message
     * @param extra extra params to pass on to the logger
     */
    public static void warn(String extraId, String component, String message, Object... extra) {
        log(extraId, component, Log.WARN, null, message, extra);
    }

    /**
     * Log level for Debug logging in Gallevo SDK.
     * @param extraId tag under which the message is logged
     * @param component component from where the high level method is logged
     * @param message debug message
     * @param extra extra params to pass on to the logger
     */
    public static void debug(String extraId, String component, String message, Object... extra) {
        log(extraId, component, Log.DEBUG, null, message, extra);
    }

    /**
     * Log level for Debug logging in Gallevo SDK.
     * @param extraId tag under which the message is logged
     * @param component component from where the high level method is logged
     * @param throwable throwable whose stack trace is appended to the message
     * @param message debug message
     * @param extra extra params to pass on to the logger
     */
    public static void debugWithThrowable(String extraId, String component,
            Throwable throwable, String message, Object... extra) {
        log(extraId, component, Log.DEBUG, throwable, message, extra);
    }

    private static void log(String extraId, String component, int logLevel,
      Throwable throwable, String message, Object... extras) {
        // Tag and component are both required; missing either drops the message entirely.
        if (extraId == null || extraId.isEmpty() || component == null || component.isEmpty()) {
            // extraId & component shouldn't be null
            return;
        }
        // A throwable with no message is still logged, using only the stack trace.
        if (null == throwable && (message == null || message.isEmpty())) {
          // Throwable and message shouldn't be both null or empty
          return;
        }

        // Formatting runs only when extras are given, so a message containing a bare percent sign
        // is safe without extras.
        if (extras.length > 0) {
            message = String.format(Locale.US, message, extras);
        }
        // Debug and verbose go only to the file, never to logcat; unknown priorities use
        // Log.println without the throwable.
        switch (logLevel) {
            case Log.INFO:
                Log.i(extraId, message, throwable);
                break;
            case Log.ERROR:
                Log.e(extraId, message, throwable);
                break;
            case Log.DEBUG:
                // Debug messages are not printed to logcat.
                break;
            case Log.VERBOSE:
                // Verbose messages are not printed to logcat.
                break;
            case Log.WARN:
                Log.w(extraId, message, throwable);
                break;
            default:
                Log.println(logLevel, extraId, message);
        }

        // The stack trace is appended after logcat output, so logcat gets it once through the
        // throwable argument, and the file gets it in the text.
        if (throwable != null) {
            // At this point, if there is an exception, we will be appending the stack trace
            // to the message.
            StringWriter writer = new StringWriter();
            throwable.printStackTrace(new PrintWriter(writer));
            if (message != null && !message.isEmpty()) {
              message += '\n' + writer.toString();
            } else {
              message = writer.toString();
            }
        }

        // Only levels at or above the minimum level go to the log file.
        if (logLevel < minLevel) {
          return;
        }

        // ASSERT shares the ERROR file; unrecognised priorities fall into DEBUG.
        LogLevel2 level = LogLevel2.DEBUG;
        switch (logLevel) {
          case Log.ASSERT:
          case Log.ERROR:
            level = LogLevel2.ERROR;
            break;
          case Log.WARN:
            level = LogLevel2.WARN;
            break;
          case Log.INFO:
            level = LogLevel2.INFO;
            break;
          case Log.VERBOSE:
            level = LogLevel2.VERBOSE;
            break;
          case Log.DEBUG:
          default:
            break;
        }
        SdkLogEntry entry = new SdkLogEntry(message, extraId, component);
        LogFileManager mgr = new LogFileManager();
        List<SdkLogEntry> listeners = level.getListeners();
        synchronized (listeners) {
          listeners.add(entry);
        }
        // Flushing waits until the pending count reaches the level's weight, and is never done on
        // the main thread to keep file IO off it.
        if (listeners.size() < level.getWeight() || Looper.myLooper() == Looper.getMainLooper()) {
          // Don't do anything, just return
        } else {
          mgr.flushLogs(level);
        }
    }

    /**
     * Unknown settings fall back to INFO.
     */
    public static void setLevel(LogLevelSetting level) {
      int l = Log.INFO;
      switch (level) {
        case Error:
          l = Log.ERROR;
          break;
        case Warn:
          l = Log.WARN;
          break;
        case Info:
          l = Log.INFO;
          break;
        case Debug:
          l = Log.DEBUG;
          break;
        case Verbose:
          l = Log.VERBOSE;
          break;
        default:
          break;
      }
      minLevel = l;
    }

    /**
     * Any minimum level not listed reports as Debug.
     */
    public static LogLevelSetting getLevel() {
      switch (minLevel) {
        case Log.ERROR:
          return LogLevelSetting.Error;
        case Log.WARN:
          return LogLevelSetting.Warn;
        case Log.INFO:
          return LogLevelSetting.Info;
        case Log.DEBUG:
          return LogLevelSetting.Debug;
        case Log.VERBOSE:
          return LogLevelSetting.Verbose;
        default:
      }
      return LogLevelSetting.Debug;
    }
}
