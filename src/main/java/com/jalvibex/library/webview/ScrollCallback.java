/*
 * Carries the scale both before and after, so a listener can compute the ratio.
 */
package com.jalvibex.library.webview;

/** A web view's page was zoomed. */
public interface ScrollCallback {
    void onScaleChanged(float oldScale, float newScale);
}
