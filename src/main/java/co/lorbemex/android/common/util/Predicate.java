/*
 * A test on one value that returns true when the value passes.
 */
package co.lorbemex.android.common.util;

/**
 * A test on one value, as {@link CollectionUtils#filter} uses it.
 */
public interface Predicate<T> {

    boolean test(T value);
}
