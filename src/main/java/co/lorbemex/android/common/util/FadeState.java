/*
 * Keeps the fade view visible exactly while the scroll view has content below its current
 * position. It is fed by scroll events through FadeAttachListener and by relayouts through
 * FadeLayoutListener.
 */
package co.lorbemex.android.common.util;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

/**
 * Shows the fading gradient below a scroll view only while there is more content to scroll to.
 */
public final class FadeState implements ViewTreeObserver.OnScrollChangedListener {

    final ScrollView scrollView;
    final View fadeView;

    public FadeState(ScrollView scrollView, View fadeView) {
        this.scrollView = scrollView;
        this.fadeView = fadeView;
    }

    @Override
    public void onScrollChanged() {
        update(scrollView, fadeView);
    }

    static void update(ScrollView scrollView, View fadeView) {
        // Direction 1 asks about scrolling down. INVISIBLE rather than GONE keeps the fade's
        // space, so the layout does not jump.
        boolean more = scrollView.canScrollVertically(1);
        fadeView.setVisibility(more ? View.VISIBLE : View.INVISIBLE);
    }
}
