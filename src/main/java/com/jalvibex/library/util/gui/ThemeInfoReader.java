/*
 * Reads windowIsFloating and windowIsTranslucent from a theme into an ActivityThemeInfo; each is
 * false when the theme doesn't set it.
 */
package com.jalvibex.library.util.gui;

import android.content.res.Resources;
import android.content.res.TypedArray;

import com.jalvibex.library.data.ActivityThemeInfo;

/** Reads a theme's window attributes. */
public class ThemeInfoReader {

    private static final int[] ATTRS = {android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent};

    public static ActivityThemeInfo read(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(ATTRS);
        try {
            // The indexes follow the ATTRS order: 0 is floating, 1 is translucent.
            return new ActivityThemeInfo(a.getBoolean(0, false), a.getBoolean(1, false));
        } finally {
            // recycle runs even if reading throws, returning the TypedArray for reuse.
            a.recycle();
        }
    }
}
