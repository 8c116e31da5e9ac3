package co.lorbemex.android.libs.logging;

/**
 * On and off values compared against TagLogger.level. They are not Android log priorities.
 */
public final class LogLevel {
    /**
     * The instance being of a logger means that it will print logs to the console.
     */
    public static final int ENABLED = 1;
    /**
     * The instance being of a logger means that it will not print logs to the console.
     */
    public static final int DISABLED = 2;

    /**
     * Initializes a new instance of the {@link LogLevel} class.
     */
    protected LogLevel() {
    }
}
