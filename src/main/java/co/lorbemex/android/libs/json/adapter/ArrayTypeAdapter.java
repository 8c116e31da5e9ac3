/*
 * Converts between Java arrays, including primitive arrays, and JSON arrays. It asks the factory
 * for the element adapter and applies it to each slot.
 */
package co.lorbemex.android.libs.json.adapter;

import co.lorbemex.android.clean.data.ResultCallback2;
import co.lorbemex.android.libs.json.TypeAdapterFactory;
import co.lorbemex.android.libs.json.TypeUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Type;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONStringer;

public final class ArrayTypeAdapter<T> implements TypeAdapter<T> {
    private ResultCallback2<T> typeToken;
    private TypeAdapterFactory factory;

    public ArrayTypeAdapter(ResultCallback2<T> typeToken, TypeAdapterFactory factory) {
        this.typeToken = typeToken;
        this.factory = factory;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final T read(Object json) {
        JSONArray ja = TypeUtils.toJsonArray(json);
        if (ja == null) {
            return null;
        }

        // The component is reduced to its raw class before lookup, so generic arguments of the
        // element type, as in List<String>[], are not passed on to the element adapter.
        Type componentType = TypeUtils.getComponentType(typeToken);
        Class<?> rawComponentType = TypeUtils.getRawType2(componentType);

        ResultCallback2 rc = new ResultCallback2<>(rawComponentType);
        // Array.newInstance builds a primitive array for a primitive component. For int[] the
        // element adapter is the int one with default 0, so a JSON null slot becomes 0 and
        // Array.set can unbox it.
        Object array = Array.newInstance(rawComponentType, ja.length());

        for (int i = 0; i < ja.length(); i++) {
            Object element = ja.opt(i);

            @SuppressWarnings("rawtypes")
			TypeAdapter adapter = factory.getAdapter(rc);
            if (adapter != null) {
                @SuppressWarnings("unchecked")
                Object typedValue = adapter.read(element);
                element = typedValue;
            }

            Array.set(array, i, element);
        }

        return (T) array;
    }

    @Override
    public final void write(Object value, JSONStringer js) {
        try {
        	// Unlike read, the element token keeps the generic component type. The adapter is
        	// requested again for every item, so non-registered kinds get a new adapter per
        	// element.
        	ResultCallback2 rc = new ResultCallback2(TypeUtils.getComponentType(typeToken));

            js.array();
            int len = Array.getLength(value);
            for (int i = 0; i < len; i++) {
                Object item = Array.get(value, i);
                factory.getAdapter(rc).write(item, js);
            }
            js.endArray();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
