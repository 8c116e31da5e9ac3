/*
 * Finds the first index of a value in an array using null-aware equals, returning -1 when the
 * value is absent or the array is null; for example, null in [a, null, b] gives 1.
 */
package co.lorbemex.android.common.util;

import androidx.annotation.Nullable;

public final class ArrayUtils {

    @SuppressWarnings("WeakerAccess") // It is intended to be a public API
    public static <T> int indexOf(@Nullable T[] array, @Nullable T target) {
        if (array == null) {
            return -1;
        }

        int length = array.length;
        for (int i = 0; i < length; ++i) {
            if (array[i] == null && target == null) {
                return i;
            }
            if (array[i] != null && array[i].equals(target)) {
                return i;
            }
        }
        return -1;
    }
}
