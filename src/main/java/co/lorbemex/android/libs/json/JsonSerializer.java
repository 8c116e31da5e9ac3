/*
 * Converts between JSON text and objects. Every call picks a type adapter from one shared
 * TypeAdapterFactory and hands the work to it. Reading passes the text to the adapter's read.
 * Writing streams into a fresh JSONStringer and returns its text. The factory and its FieldCache
 * live as long as the shared instance.
 */
package co.lorbemex.android.libs.json;

import co.lorbemex.android.clean.data.ChatUseCase;
import co.lorbemex.android.clean.data.ResultCallback2;
import co.lorbemex.android.libs.json.adapter.TypeAdapter;

import java.lang.ref.SoftReference;

import org.json.JSONObject;
import org.json.JSONStringer;

public final class JsonSerializer implements ChatUseCase {
    /**
     * Held softly, so the runtime may drop the instance under memory pressure. getInstance then
     * builds a new one with an empty field cache.
     */
    private static SoftReference<JsonSerializer> instance;

    private final TypeAdapterFactory adapterFactory = new TypeAdapterFactory(new FieldCache());

    public static JsonSerializer getInstance() {
        JsonSerializer js;

        SoftReference<JsonSerializer> se = instance;
        if (se != null) {
            js = se.get();
        } else {
            js = null;
        }

        if (js == null) {
            js = new JsonSerializer();
            instance = new SoftReference<>(js);
        }

        return js;
    }

    @Override
	public final <T> T fromJson(String json, ResultCallback2<T> rc) {
        return deserialize(json, rc);
    }

    @Override
	public final <T> T fromJson(String json, Class<T> clz) {
        return parseJson(json, clz);
    }

    @Override
	public final String toJson(Object obj) {
        return toJsonAuto(obj);
    }

    @Override
	public final <T> String toJson(Object obj, Class<T> clz) {
        return toJsonAs(obj, clz);
    }

    /**
     * Null input yields null without consulting any adapter. Otherwise the raw text goes to the
     * adapter, which does its own parsing.
     */
    private <T> T deserialize(Object json, ResultCallback2<T> rc) {
        if (json == null) {
            return null;
        }

        TypeAdapter<T> adapter = adapterFactory.getAdapter(rc);
        return adapter.read(json);
    }

    public final <T> String serialize(T obj, ResultCallback2<T> rc) {
        // A null object becomes the JSON null literal text without touching an adapter.
        if (obj == null) {
            return JSONObject.NULL.toString();
        }

        JSONStringer js = new JSONStringer();
        TypeAdapter<T> adapter = adapterFactory.getAdapter(rc);
        adapter.write(obj, js);
        return js.toString();
    }

    public final <T> T parseJson(String json, Class<T> clz) {
        return deserialize(json, new ResultCallback2<>(clz));
    }

    public final String toJsonAuto(Object obj) {
        if (obj == null) {
            return JSONObject.NULL.toString();
        }
        // Uses the runtime class, so the declared and actual types always match and
        // ReflectiveTypeAdapter writes no "__clazz__" key.
        return serialize(obj, new ResultCallback2<>((Class) obj.getClass()));
    }

    /**
     * Passing a supertype here makes ReflectiveTypeAdapter add "__clazz__" when obj is a subclass.
     * parseJson with that same supertype can then rebuild the subclass.
     */
    public final <T> String toJsonAs(Object obj, Class<T> clz) {
        return serialize(obj, new ResultCallback2<>(clz));
    }
}
