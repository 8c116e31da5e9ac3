/*
 * A progress bar that always runs in indeterminate mode. The one-argument constructor passes on to
 * the two-argument one, and that constructor switches on the spinning animation, so no progress
 * level is ever shown.
 */
package co.lorbemex.android.common.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The indeterminate progress indicator of the support screens.
 */
public class ProgressBar extends android.widget.ProgressBar {

    public ProgressBar(Context context) {
        this(context, null);
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
