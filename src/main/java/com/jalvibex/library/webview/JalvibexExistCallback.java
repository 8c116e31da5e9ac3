/*
 * One callback with a yes-or-no answer and nothing else.
 */
package com.jalvibex.library.webview;

/** Whether the page already runs the library's script. */
public interface JalvibexExistCallback {
    void onResult(boolean exists);
}
