/*
 * Written as JSON from its public fields by JsonUtils.fieldsToJson, so each field name becomes a
 * key; attrs is plain text, and time maps names to long values.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.json.JsonUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

/** The bundle's table of contents: its files, the user's attributes and the time it covers. */
public class Manifest implements JsonSerializable {
    public int version;
    public String id;
    public ArrayList<Stream> files;
    public String attrs;
    public String no_video_reason;
    public Map<String, Long> time;

    @Override
    public JSONObject toJsonObject() {
        return JsonUtils.fieldsToJson(this);
    }
}
