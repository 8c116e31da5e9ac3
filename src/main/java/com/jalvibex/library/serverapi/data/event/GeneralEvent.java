/*
 * A name with a parameter map; the no-argument constructor leaves both null. Every value in params
 * has to be Serializable for the event to be written.
 */
package com.jalvibex.library.serverapi.data.event;

import java.util.HashMap;

/** A named event with parameters, from the app (user events) or from the library. */
public class GeneralEvent extends Event {
    private static final long serialVersionUID = 1L;

    public String name;
    public HashMap<String, Object> params;

    public GeneralEvent() {
    }

    public GeneralEvent(String name, HashMap<String, Object> params) {
        this.name = name;
        this.params = params;
    }
}
