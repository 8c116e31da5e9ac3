/*
 * Holds two flags read from an activity's theme: whether its window floats and whether it is
 * translucent. Both are fixed at construction.
 */
package com.jalvibex.library.data;

/** What an activity's theme says of its window. */
public class ActivityThemeInfo {
    public final boolean IsWindowFloating;
    public final boolean IsWindowTranslucent;

    public ActivityThemeInfo(boolean isWindowFloating, boolean isWindowTranslucent) {
        IsWindowFloating = isWindowFloating;
        IsWindowTranslucent = isWindowTranslucent;
    }
}
