/*
 * The contract every adapter keeps: read converts one JSON form, and write appends one value to
 * the stringer.
 */
package co.lorbemex.android.libs.json.adapter;

import org.json.JSONStringer;

/**
 * Reads a value of one type from its JSON form (a JSONObject, JSONArray, String, Number, Boolean
 * or JSONObject.NULL) and writes it back.
 */
public interface TypeAdapter<T> {

    T read(Object json);

    void write(Object value, JSONStringer js);
}
