/*
 * One public mutable int, passed by reference so a callee can set it.
 */
package com.jalvibex.library.util;

public class IntRef {
    public int value;
}
