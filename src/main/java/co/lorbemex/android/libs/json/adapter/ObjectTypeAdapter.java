/*
 * Converts between the org.json tree and plain Java values when no target type is known. read
 * recurses through a parsed value, turning every JSONObject into a HashMap and every JSONArray
 * into an ArrayList. write recurses the other way into the shared JSONStringer, emitting maps as
 * objects and collections or Java arrays as arrays, so what read returns can be written back.
 */
package co.lorbemex.android.libs.json.adapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Values of unknown type: JSON objects become maps, arrays lists, and scalars stay as they are.
 */
public final class ObjectTypeAdapter implements TypeAdapter<Object> {

    @Override
    public final Object read(Object json) {
        // Both Java null and the JSONObject.NULL sentinel read as Java null.
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        if (json instanceof JSONObject) {
            JSONObject jo = (JSONObject) json;
            // A HashMap keeps no key order.
            Map<String, Object> map = new HashMap<>();
            Iterator<String> keys = jo.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, read(jo.opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray ja = (JSONArray) json;
            List<Object> list = new ArrayList<>(ja.length());
            for (int i = 0; i < ja.length(); i++) {
                list.add(read(ja.opt(i)));
            }
            return list;
        }
        return json;
    }

    @Override
    public final void write(Object value, JSONStringer js) {
        try {
            if (value == null) {
                js.value(JSONObject.NULL);
            } else if (value instanceof Map) {
                js.object();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    // String.valueOf turns an Integer key 1 into "1" and a null key into "null".
                    js.key(String.valueOf(entry.getKey()));
                    write(entry.getValue(), js);
                }
                js.endObject();
            } else if (value instanceof Collection) {
                js.array();
                for (Object item : (Collection<?>) value) {
                    write(item, js);
                }
                js.endArray();
            } else if (value.getClass().isArray()) {
                js.array();
                for (int i = 0; i < Array.getLength(value); i++) {
                    write(Array.get(value, i), js);
                }
                js.endArray();
            } else if (value instanceof Number || value instanceof Boolean || value instanceof String) {
                js.value(value);
            } else {
                js.value(value.toString());
            }
        } catch (JSONException e) {
            // The exception is printed, not rethrown; the stringer keeps what was written before
            // it.
            e.printStackTrace();
        }
    }
}
