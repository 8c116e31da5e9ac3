/*
 * Converts between a JSONObject and a Map from typeToken, keyed by string. The factory supplies
 * the value adapter for the map's second type argument, and each entry is read or written through
 * it.
 */
package co.lorbemex.android.libs.json.adapter;

import co.lorbemex.android.clean.data.ResultCallback2;
import co.lorbemex.android.libs.json.TypeAdapterFactory;
import co.lorbemex.android.libs.json.TypeUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import java.util.Iterator;
import java.util.Map;

/**
 * Maps with string keys; the values take the map's second type argument.
 */
public final class MapTypeAdapter<T> implements TypeAdapter<T> {
    private ResultCallback2<T> typeToken;
    private TypeAdapterFactory factory;

    public MapTypeAdapter(ResultCallback2<T> typeToken, TypeAdapterFactory factory) {
        this.typeToken = typeToken;
        this.factory = factory;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final T read(Object json) {
        // Input that is not a JSON object gives null, not an empty map.
        JSONObject jo = TypeUtils.toJsonObject(json);
        if (jo == null) {
            return null;
        }
        // The second type argument picks the value adapter, so a Map<String, Long> reads every
        // value with the Long adapter.
        TypeAdapter adapter = factory.getAdapter(new ResultCallback2<>(TypeUtils.getSecondTypeArgument(typeToken)));
        Map<String, Object> map = (Map<String, Object>) TypeUtils.newInstance(typeToken);
        // Entries are added in the order the JSONObject returns its keys; any ordering comes from
        // the map class.
        Iterator<String> keys = jo.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, adapter.read(jo.opt(key)));
        }
        return (T) map;
    }

    @Override
    public final void write(Object value, JSONStringer js) {
        try {
            TypeAdapter adapter = factory.getAdapter(new ResultCallback2<>(TypeUtils.getSecondTypeArgument(typeToken)));
            js.object();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys are written through String.valueOf, so an Integer key 5 becomes "5" and a
                // null key becomes "null".
                js.key(String.valueOf(entry.getKey()));
                adapter.write(entry.getValue(), js);
            }
            js.endObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
