/*
 * Reads any JSON value as its string text and writes any value as a JSON string, with null in both
 * directions mapping to JSON null.
 */
package co.lorbemex.android.libs.json.adapter;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public final class StringTypeAdapter implements TypeAdapter<String> {

    @Override
    public final String read(Object json) {
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        // A number 5 reads as "5".
        return json.toString();
    }

    @Override
    public final void write(Object value, JSONStringer js) {
        try {
            js.value(value == null ? JSONObject.NULL : value.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
