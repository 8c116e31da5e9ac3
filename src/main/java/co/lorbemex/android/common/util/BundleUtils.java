/*
 * Reads an int from a Bundle whether it was stored as a number or as text.
 */
package co.lorbemex.android.common.util;

import android.os.Bundle;

/**
 * Reads push extras, which arrive as strings.
 */
public final class BundleUtils {

    private BundleUtils() {
    }

    /** The extra as an int, whether it was put as a number or as text; 0 when absent or not a number. */
    public static int getInt(Bundle bundle, String key) {
        // A null bundle gives 0, the same as a missing key.
        if (bundle == null) {
            return 0;
        }
        Object value = bundle.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // Surrounding spaces are trimmed first, so " 42 " gives 42, while "4.2" or "abc"
                // falls through to 0.
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }
}
