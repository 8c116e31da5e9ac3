/*
 * Receives already tagged and formatted log lines, with one method for each log priority.
 */
package co.lorbemex.android.libs.logging;

public interface LogSink {
    void debug(String tag, String msg);

    void error(String tag, String msg);

    void warn(String tag, String msg);

    void info(String tag, String msg);

    void verbose(String tag, String msg);

    void wtf(String tag, String msg);
}
