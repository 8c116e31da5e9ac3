/*
 * A logging contract: tag sets the base tag and returns the TagLogger configuration, and the other
 * methods log at a fixed priority.
 */
package co.lorbemex.android.libs.logging;

public interface Logger2 {
    TagLogger tag(String tag);

    void debug(Object object);

    void debug(String message, Object... args);

    void error(Throwable t, String message, Object... args);

    void warning(String message, Object... args);

    void warning(Throwable t, String message, Object... args);

    void info(String message, Object... args);

    void verbose(String message, Object... args);
}
