/*
 * Carries a message and an optional reason, which stays null unless withReason is called.
 */
package com.jalvibex.library;

/** A failure of the capture or of sending a report, with why when it is known. */
public class CaptureException extends Exception {

    public enum Reason {
        NetworkUnavailable,
        SessionNotInitialized
    }

    private Reason reason;

    public CaptureException(String message) {
        super(message);
    }

    /**
     * Returns this so the reason can be set inline, e.g. throw new
     * CaptureException(msg).withReason(Reason.NetworkUnavailable).
     */
    public CaptureException withReason(Reason reason) {
        this.reason = reason;
        return this;
    }

    public Reason getReason() {
        return reason;
    }
}
