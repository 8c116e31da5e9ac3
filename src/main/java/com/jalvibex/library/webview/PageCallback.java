/*
 * Three page-load events with no arguments, so a listener can't tell from them which page loaded
 * or why it failed.
 */
package com.jalvibex.library.webview;

/** The loading of a web view's page. */
public interface PageCallback {
    void onPageStarted();

    void onPageFailed();

    void onPageFinished();
}
