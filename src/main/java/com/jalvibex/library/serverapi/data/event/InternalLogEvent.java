package com.jalvibex.library.serverapi.data.event;

/** A line of the library's own log. */
public class InternalLogEvent extends Event {
    private static final long serialVersionUID = 1L;

    public int level;
    public String message;

    public InternalLogEvent() {
    }

    /**
     * Copies timestamp, level and message, so the copy keeps the original's time instead of now;
     * withMessage then changes only the copy.
     */
    public InternalLogEvent(InternalLogEvent other) {
        super(other.timestamp);
        level = other.level;
        message = other.message;
    }

    public InternalLogEvent withMessage(String message) {
        this.message = message;
        return this;
    }
}
