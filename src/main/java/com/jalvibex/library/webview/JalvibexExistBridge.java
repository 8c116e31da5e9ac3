/*
 * Receives the page's existence report through the JavaScript interface and passes it to the
 * callback on the main thread. Only a case-insensitive "true" counts as present; null or any other
 * text counts as absent.
 */
package com.jalvibex.library.webview;

import android.webkit.JavascriptInterface;

import com.jalvibex.library.util.ThreadUtils;

class JalvibexExistBridge {

    private final JalvibexExistCallback webViewCallback;

    JalvibexExistBridge(JalvibexExistCallback webViewCallback) {
        this.webViewCallback = webViewCallback;
    }

    @JavascriptInterface
    public void onJalvibexExist(final String value) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                webViewCallback.onResult("true".equalsIgnoreCase(value));
            }
        });
    }
}
