/*
 * A Runnable that also exposes an explicit execute method.
 */
package com.gallevo.sdk.engine;

public interface ScheduledTask extends Runnable {
    void execute();
}
