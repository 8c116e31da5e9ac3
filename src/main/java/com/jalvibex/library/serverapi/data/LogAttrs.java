/*
 * Holds a log stream's format; withFormat returns this, so the call can be chained.
 */
package com.jalvibex.library.serverapi.data;

/** How a log stream of a bundle is written. */
public class LogAttrs {
    public String format;

    public LogAttrs withFormat(String format) {
        this.format = format;
        return this;
    }
}
