/*
 * Exposes two JavaScript-callable entry points that receive JSON strings; both bodies are empty,
 * so calls have no effect.
 */
package com.jalvibex.library.webview;

import android.webkit.JavascriptInterface;

@SuppressWarnings("UnusedDeclaration")
public class JsBridge {
    private static final String TAG = "e";

    @JavascriptInterface
    public void onViewsUpdated(String json) {

    }

    @JavascriptInterface
    public void onFocusChanged(String json) {

    }
}
