/*
 * Re-checks the fade whenever the observed view is laid out again. Content can grow or shrink
 * without any scroll, so scroll events alone would leave the gradient in the wrong state.
 */
package co.lorbemex.android.common.util;

import android.view.View;
import android.widget.ScrollView;

/**
 * Updates the fading gradient when the scroll view's content is laid out again.
 */
public final class FadeLayoutListener implements View.OnLayoutChangeListener {

    private final ScrollView scrollView;
    private final View fadeView;

    public FadeLayoutListener(ScrollView scrollView, View fadeView) {
        this.scrollView = scrollView;
        this.fadeView = fadeView;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The layout bounds are ignored; only whether the scroll view can still scroll decides
        // visibility.
        FadeState.update(scrollView, fadeView);
    }
}
