/*
 * Equality that tolerates null, and a string key of class name plus hex identity hash for telling
 * instances apart.
 */
package com.jalvibex.library.util;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean equals(Object a, Object b) {
        // Null equals only null; otherwise a's equals decides.
        return a == b || (a != null && a.equals(b));
    }

    /** A key naming one object instance: its class and identity hash. */
    public static String getInstanceKey(Object o) {
        return o == null ? null : o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
    }
}
