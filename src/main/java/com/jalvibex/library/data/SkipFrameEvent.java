/*
 * Marks where a stretch without recorded frames starts or ends. Its isSynthetic flag is set
 * through the chainable withIsSynthetic.
 */
package com.jalvibex.library.data;

import com.jalvibex.library.serverapi.data.event.Event;

/** The start or end of a time when frames are not recorded (masked whole screen, paused). */
public class SkipFrameEvent extends Event {
    private static final long serialVersionUID = 1L;

    public enum Type { Start, End }

    public Type type;
    public boolean isSynthetic;

    public SkipFrameEvent(long timestamp, Type type) {
        super(timestamp);
        this.type = type;
    }

    /**
     * Returns this, so it can follow the constructor in one expression.
     */
    public SkipFrameEvent withIsSynthetic(boolean isSynthetic) {
        this.isSynthetic = isSynthetic;
        return this;
    }
}
