/*
 * Small string helpers: a null-or-empty test, pattern formatting in the device locale, and the
 * platform line separator.
 */
package com.jalvibex.library.util;

import java.text.MessageFormat;
import java.util.Locale;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** MessageFormat pattern ({0}, {1}, ...) in the default locale. */
    public static String formatWithDefaultLocale(String pattern, Object... args) {
        // MessageFormat treats single quotes as quoting, so a pattern needs '' for one apostrophe,
        // and number arguments take the locale's digit grouping.
        return new MessageFormat(pattern, Locale.getDefault()).format(args);
    }

    public static String getLineSeparator() {
        // Falls back to "\n" when the property is unset.
        return System.getProperty("line.separator", "\n");
    }
}
