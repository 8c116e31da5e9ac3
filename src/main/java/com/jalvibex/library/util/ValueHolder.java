/*
 * One public mutable value of any type, passed by reference so a callee can set it.
 */
package com.jalvibex.library.util;

public class ValueHolder<T> {
    public T value;
}
