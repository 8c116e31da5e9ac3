/*
 * Called when a dialog closes while other app windows stay open.
 */
package com.jalvibex.library.data;

public interface NotOnlyDialogClosedListener {
    void onNotOnlyDialogClosed();
}
