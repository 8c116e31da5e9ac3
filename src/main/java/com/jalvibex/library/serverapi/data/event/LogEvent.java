/*
 * An app log line; the with methods return this, so a line is built in one chained expression and
 * stamped when it is created.
 */
package com.jalvibex.library.serverapi.data.event;

public class LogEvent extends Event {
    private static final long serialVersionUID = 1L;

    public int level;
    public String message;

    public LogEvent withLevel(int level) {
        this.level = level;
        return this;
    }

    public LogEvent withMessage(String message) {
        this.message = message;
        return this;
    }
}
