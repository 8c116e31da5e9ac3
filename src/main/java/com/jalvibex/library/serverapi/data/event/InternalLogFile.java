/*
 * Wraps the internal log lines for export; version stays 0 until a caller sets it, and
 * fieldsToJson writes both public fields.
 */
package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.json.JsonUtils;

import org.json.JSONObject;

import java.util.List;

/** The exported internal log: {"logs":[...],"version":1}. */
public class InternalLogFile implements JsonSerializable {
    public int version;
    public List<InternalLogEvent> logs;

    @Override
    public JSONObject toJsonObject() {
        return JsonUtils.fieldsToJson(this);
    }
}
