/*
 * Names the layout a recording's frames use, and derives it from a context's current
 * configuration.
 */
package com.jalvibex.library;

import android.content.Context;
import android.content.res.Configuration;

/** The orientation a recording's frames are laid out for; Mixed frames fit either. */
public enum ScreenOrientation {
    Portrait,
    Landscape,
    Mixed;

    /**
     * Any orientation other than landscape, undefined included, maps to Portrait, so this method
     * never returns Mixed.
     */
    public static ScreenOrientation fromContext(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Landscape : Portrait;
    }
}
