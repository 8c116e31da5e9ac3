/*
 * Returns a new list of the array's elements that pass the predicate, in their original order; an
 * empty array or no matches gives an empty list.
 */
package co.lorbemex.android.common.util;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public final class CollectionUtils {

    @NonNull
    public static <T> ArrayList<T> filter(@NonNull T[] elements,
                                          @NonNull Predicate<T> predicate) {
        ArrayList<T> filtered = new ArrayList<>();
        for (T element : elements) {
            if (predicate.test(element)) {
                filtered.add(element);
            }
        }
        return filtered;
    }
}
