/*
 * Converts between a JSONArray and a List whose type comes from typeToken. Its element adapter
 * comes from the factory, keyed by the list's first type argument. Each element is read or written
 * through that adapter, in array order.
 */
package co.lorbemex.android.libs.json.adapter;

import co.lorbemex.android.clean.data.ResultCallback2;
import co.lorbemex.android.libs.json.TypeAdapterFactory;
import co.lorbemex.android.libs.json.TypeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONStringer;

import java.util.List;

public final class ListTypeAdapter<T> implements TypeAdapter<T> {
    private ResultCallback2<T> typeToken;
    private TypeAdapterFactory factory;

    public ListTypeAdapter(ResultCallback2<T> typeToken, TypeAdapterFactory factory) {
        this.typeToken = typeToken;
        this.factory = factory;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final T read(Object json) {
        // Input that is not an array gives null, not an empty list.
        JSONArray ja = TypeUtils.toJsonArray(json);
        if (ja == null) {
            return null;
        }
        // The element adapter is looked up again on each call, from the first type argument: a
        // List<Long> reads its elements with the Long adapter.
        TypeAdapter adapter = factory.getAdapter(new ResultCallback2<>(TypeUtils.getFirstTypeArgument(typeToken)));
        // The list object is created from the token's type, then filled in array order.
        List<Object> list = (List<Object>) TypeUtils.newInstance(typeToken);
        for (int i = 0; i < ja.length(); i++) {
            // opt never throws for an index inside the array; a JSON null element is passed to the
            // element adapter as is.
            list.add(adapter.read(ja.opt(i)));
        }
        return (T) list;
    }

    @Override
    public final void write(Object value, JSONStringer js) {
        try {
            // Writing mirrors reading: one element adapter writes each list item between array()
            // and endArray().
            TypeAdapter adapter = factory.getAdapter(new ResultCallback2<>(TypeUtils.getFirstTypeArgument(typeToken)));
            js.array();
            for (Object item : (List<?>) value) {
                adapter.write(item, js);
            }
            js.endArray();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
