/*
 * Base of every recorded event, holding a timestamp in milliseconds since the epoch, taken at
 * construction when none is given. Subclasses are written to JSON from their public fields.
 */
package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.json.JsonUtils;

import org.json.JSONObject;

import java.io.Serializable;

/** One recorded event: Java-serialised in the buffers' files, JSON in the report. */
public abstract class Event implements Serializable, JsonSerializable {
    /**
     * Fixed value: changing it makes events already stored in files unreadable.
     */
    private static final long serialVersionUID = 1L;

    public long timestamp;

    protected Event() {
        this(System.currentTimeMillis());
    }

    protected Event(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public JSONObject toJsonObject() {
        return JsonUtils.fieldsToJson(this);
    }
}
