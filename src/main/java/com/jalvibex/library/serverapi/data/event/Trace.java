/*
 * A named trace with a value type and a list of changes. The with methods return this, so they
 * chain, and events stays null until it is set. type is text, so the Type constants are stored by
 * name.
 */
package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.json.JsonUtils;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/** A named value that changes over time, with its type and its changes. */
public class Trace implements Serializable, JsonSerializable {
    private static final long serialVersionUID = 1L;

    public enum Type { String, Number, Bool }

    public String name;
    public String type;
    /**
     * For Java serialisation, every TraceEvent's value has to be Serializable as well.
     */
    public ArrayList<TraceEvent> events;

    public Trace withName(String name) {
        this.name = name;
        return this;
    }

    public Trace withType(String type) {
        this.type = type;
        return this;
    }

    @Override
    public JSONObject toJsonObject() {
        return JsonUtils.fieldsToJson(this);
    }
}
