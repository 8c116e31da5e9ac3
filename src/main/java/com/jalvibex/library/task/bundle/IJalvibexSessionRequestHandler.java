/*
 * Contract for opening the server session, plus a static hook that stops the library when the
 * server asks it to.
 */
package com.jalvibex.library.task.bundle;

import com.jalvibex.library.Jalvibex;

/** Opens the session with the server; get() returns once its answer is in the session store. */
public interface IJalvibexSessionRequestHandler {

    void get();

    /** The server asked the library to stop: nothing more is recorded or sent in this run. */
    static void onServerStopRequest() {
        Jalvibex.stop();
    }
}
