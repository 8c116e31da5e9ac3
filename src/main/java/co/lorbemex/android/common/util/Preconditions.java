/*
 * Argument checks that throw NullPointerException on null and otherwise return the value.
 */
package co.lorbemex.android.common.util;

/**
 * Argument checks that fail fast on a missing value.
 */
public final class Preconditions {

    private Preconditions() {
    }

    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }

    public static <T> T requireNonNullValue(T value) {
        // Same check under another name; it throws or returns exactly as checkNotNull does.
        return checkNotNull(value);
    }
}
