package co.lorbemex.android;

import android.os.Parcel;

import co.lorbemex.android.clean.data.ResultCallback2;
import co.lorbemex.android.libs.json.JsonField;
import co.lorbemex.android.libs.json.JsonSerializer;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds labelled custom data values of various types (number, string, date, boolean, url).
 */
public class UjetCustomData {
    /**
     * Each key maps to an entry holding "label", "type" and "value". The getters return a value
     * only when the stored type matches.
     */
    @JsonField(name = "data")
    private final HashMap<String, HashMap<String, Object>> data;

    public UjetCustomData() {
        data = new HashMap<>();
    }

    /**
     * Reads a single JSON string. If the deserializer yields null, the object starts empty rather
     * than holding a null map.
     */
    public UjetCustomData(Parcel in) {
        String json = in.readString();
        HashMap<String, HashMap<String, Object>> tempData = JsonSerializer.getInstance().fromJson(json, getTypeToken());
        if (tempData == null) {
            data = new HashMap<>();
        } else {
            data = tempData;
        }
    }

    /**
     * Each inner map is copied into a fresh mutable HashMap, because getData hands back read-only
     * views. The values themselves are shared, not cloned.
     */
    public UjetCustomData(UjetCustomData copyFrom) {
        data = new HashMap<>();
        for (Map.Entry<String, Map<String, Object>> entry : copyFrom.getData().entrySet()) {
            data.put(entry.getKey(), new HashMap<>(entry.getValue()));
        }
    }

    /**
     * The empty anonymous subclass keeps the full nested generic type in its class signature,
     * which erasure would otherwise lose.
     */
    private static ResultCallback2<HashMap<String, HashMap<String, Object>>> getTypeToken() {

        return new ResultCallback2<HashMap<String, HashMap<String, Object>>>() {
        };
    }

    /**
     * Putting a key again replaces its whole entry, even if the new type differs from the old one.
     */
    private void put(String key, String label, String type, Object value) {
        HashMap<String, Object> item = new HashMap<>();
        item.put("label", label);
        item.put("type", type);
        item.put("value", value);
        data.put(key, item);
    }

    public boolean getBoolean(String key) {
        if (data.containsKey(key) && data.get(key).get("type").equals("boolean")) {
            return (Boolean) data.get(key).get("value");
        }
        return false;
    }

    /**
     * Both the outer map and each entry are wrapped read-only, so callers cannot change the stored
     * data through the result.
     */
    public Map<String, Map<String, Object>> getData() {
        Map<String, Map<String, Object>> temp = new HashMap<>();
        for (Map.Entry<String, HashMap<String, Object>> entry : data.entrySet()) {
            temp.put(entry.getKey(), Collections.unmodifiableMap(entry.getValue()));
        }
        return Collections.unmodifiableMap(temp);
    }

    /**
     * Accepts the Long that put(Date) stores, and also Date or Double values. A Double is
     * truncated to whole milliseconds. A missing key or a different type gives null.
     */
    public Date getDate(String key) {
        if (data.containsKey(key) && data.get(key).get("type").equals("date")) {
            if (data.get(key).get("value") instanceof Long) {
                return new Date((Long)data.get(key).get("value"));
            }
            if (data.get(key).get("value") instanceof Date) {
                return (Date)data.get(key).get("value");
            }
            if (data.get(key).get("value") instanceof Double) {
                long longValue = ((Double)data.get(key).get("value")).longValue();
                return new Date(longValue);
            }
        }
        return null;
    }

    @Deprecated
    public Map<String, Object> getMap() {
        return Collections.unmodifiableMap(new HashMap<>(getData()));
    }

    public float getFloat(String key) {
        if (data.containsKey(key) && data.get(key).get("type").equals("number")) {
            if (data.get(key).get("value") instanceof Double) {
                return ((Double)data.get(key).get("value")).floatValue();
            }
            if (data.get(key).get("value") instanceof Float) {
                return (Float)data.get(key).get("value");
            }
        }
        return 0;
    }

    /**
     * A Double value is truncated toward zero, e.g. 2.9 gives 2. A missing key or a non-number
     * type gives 0.
     */
    public int getInt(String key) {
        if (data.containsKey(key) && data.get(key).get("type").equals("number")) {
            if (data.get(key).get("value") instanceof Double) {
                return ((Double)data.get(key).get("value")).intValue();
            }
            if (data.get(key).get("value") instanceof Integer) {
                return (Integer)data.get(key).get("value");
            }
        }
        return 0;
    }

    public String getString(String key) {
        if (data.containsKey(key) && data.get(key).get("type").equals("string")) {
            return (String) data.get(key).get("value");
        }
        return null;
    }

    public String getURL(String key) {
        if (data.containsKey(key) && data.get(key).get("type").equals("url")) {
            return (String) data.get(key).get("value");
        }
        return null;
    }

    public void put(String key, String label, float value) {
        put(key, label, "number", value);
    }

    public void put(String key, String label, int value) {
        put(key, label, "number", value);
    }

    public void put(String key, String label, String value) {
        put(key, label, "string", value);
    }

    public void put(String key, String label, Date value) {
        // Stored as epoch milliseconds rather than as a Date. A null value throws
        // NullPointerException here.
        put(key, label, "date", value.getTime());
    }

    public void put(String key, String label, boolean value) {
        put(key, label, "boolean", value);
    }

    public void putURL(String key, String label, String value) {
        put(key, label, "url", value);
    }

    @Deprecated
    public void set(String key, String label, float value) {
        put(key, label, value);
    }

    @Deprecated
    public void set(String key, String label, int value) {
        put(key, label, value);
    }

    @Deprecated
    public void set(String key, String label, String value) {
        put(key, label, value);
    }

    @Deprecated
    public void set(String key, String label, Date value) {
        put(key, label, value);
    }

    @Deprecated
    public void set(String key, String label, boolean value) {
        put(key, label, value);
    }

    @Deprecated
    public void setURL(String key, String label, String value) {
        putURL(key, label, value);
    }
}
