/*
 * Keeps the times dialogs last closed and the focus flag in volatile fields, which window
 * callbacks write and polling code reads. Closing a dialog while other windows stay open also
 * notifies at most one listener.
 */
package com.jalvibex.library.data;

/**
 * The state of the app's windows that the touch overlay sees while polling: when a dialog last
 * closed, when one closed while other windows stayed open, and whether a window has focus.
 */
public class JalvibexState {
    private volatile long closeDialogTimestamp;
    private volatile long closeNotOnlyDialogTimestamp;
    private volatile boolean appWindowHasFocus;
    /**
     * Only one listener is held at a time. Setting a new one replaces the old, and null removes
     * it.
     */
    private volatile NotOnlyDialogClosedListener notOnlyDialogClosedListener;

    public void setNotOnlyDialogClosedListener(NotOnlyDialogClosedListener listener) {
        notOnlyDialogClosedListener = listener;
    }

    public void updateCloseDialogTimestamp() {
        closeDialogTimestamp = System.currentTimeMillis();
    }

    /**
     * The listener is read into a local once, so a concurrent change between the null check and
     * the call can't make it null. The listener runs on the caller's thread.
     */
    public void updateCloseNotOnlyDialogTimestamp() {
        closeNotOnlyDialogTimestamp = System.currentTimeMillis();
        final NotOnlyDialogClosedListener listener = notOnlyDialogClosedListener;
        if (listener != null) {
            listener.onNotOnlyDialogClosed();
        }
    }

    public void setAppWindowHasFocus(boolean hasFocus) {
        appWindowHasFocus = hasFocus;
    }

    public long getCloseDialogTimestamp() {
        return closeDialogTimestamp;
    }

    public boolean appWindowHasFocus() {
        return appWindowHasFocus;
    }
}
