/*
 * Ties a FadeState to the scroll view's ViewTreeObserver only while the view is in a window. On
 * attach it starts receiving scroll events, and on detach it stops.
 */
package co.lorbemex.android.common.util;

import android.view.View;
import android.widget.ScrollView;

/**
 * Follows the scroll view's scrolling with its {@link FadeState} while it is attached.
 */
public final class FadeAttachListener implements View.OnAttachStateChangeListener {

    private final ScrollView scrollView;
    private final FadeState state;

    public FadeAttachListener(ScrollView scrollView, FadeState state) {
        this.scrollView = scrollView;
        this.state = state;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        scrollView.getViewTreeObserver().addOnScrollChangedListener(state);
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        // Removing the listener on detach stops the observer from keeping the state alive and
        // updating views that are no longer shown.
        scrollView.getViewTreeObserver().removeOnScrollChangedListener(state);
    }
}
