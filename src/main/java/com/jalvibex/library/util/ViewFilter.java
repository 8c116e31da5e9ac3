/*
 * A predicate over views that ViewUtils.getView applies to each node of a tree.
 */
package com.jalvibex.library.util;

public interface ViewFilter<T> {
    boolean matches(T view);
}
