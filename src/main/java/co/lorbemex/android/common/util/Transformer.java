/*
 * Converts one value of type V into a value of type E.
 */
package co.lorbemex.android.common.util;

public interface Transformer<V, E> {
    E transform(V v);
}
