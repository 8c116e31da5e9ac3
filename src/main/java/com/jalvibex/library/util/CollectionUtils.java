/*
 * Null-tolerant emptiness checks, in which null always counts as empty, and an array-to-list copy.
 */
package com.jalvibex.library.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNullOrEmpty(Collection<?> c) {
        return isEmpty(c);
    }

    public static boolean isListEmpty(List<?> l) {
        return isEmpty(l);
    }

    public static boolean isArrayEmpty(Object[] a) {
        return a == null || a.length == 0;
    }

    /**
     * Copies into an ArrayList, so the result can grow, unlike Arrays.asList; a null array throws.
     */
    public static <T> List<T> asList(T[] a) {
        return new ArrayList<>(Arrays.asList(a));
    }
}
