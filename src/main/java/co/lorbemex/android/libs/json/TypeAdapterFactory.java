/*
 * Chooses the TypeAdapter for a requested type. Fixed adapters for primitives, their wrappers,
 * String, Date and Object are registered once and shared. Lists, enums, arrays, maps and other
 * classes get a new adapter on every request. Each of these is built with this factory, so nested
 * element and field types are resolved by the same lookup. Reflective adapters also share the
 * FieldCache passed in.
 */
package co.lorbemex.android.libs.json;

import co.lorbemex.android.clean.data.ResultCallback2;
import co.lorbemex.android.libs.json.adapter.ArrayTypeAdapter;
import co.lorbemex.android.libs.json.adapter.BooleanTypeAdapter;
import co.lorbemex.android.libs.json.adapter.CharacterTypeAdapter;
import co.lorbemex.android.libs.json.adapter.DateTypeAdapter;
import co.lorbemex.android.libs.json.adapter.DoubleTypeAdapter;
import co.lorbemex.android.libs.json.adapter.EnumTypeAdapter;
import co.lorbemex.android.libs.json.adapter.FloatTypeAdapter;
import co.lorbemex.android.libs.json.adapter.IntegerTypeAdapter;
import co.lorbemex.android.libs.json.adapter.ListTypeAdapter;
import co.lorbemex.android.libs.json.adapter.LongTypeAdapter;
import co.lorbemex.android.libs.json.adapter.MapTypeAdapter;
import co.lorbemex.android.libs.json.adapter.ObjectTypeAdapter;
import co.lorbemex.android.libs.json.adapter.ReflectiveTypeAdapter;
import co.lorbemex.android.libs.json.adapter.StringTypeAdapter;
import co.lorbemex.android.libs.json.adapter.TypeAdapter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TypeAdapterFactory {
    private FieldCache fieldCache;
    /**
     * Looked up by exact raw class, so a subclass of a registered type does not match here.
     */
    private HashMap<Class<?>, TypeAdapter> adapters;

    public TypeAdapterFactory(FieldCache fieldCache) {
        this.fieldCache = fieldCache;
        this.adapters = new HashMap<>();
        this.adapters.put(Object.class, new ObjectTypeAdapter());
        // Primitive types get defaults of zero, false or the null character, so a missing or
        // unreadable value can still be stored in a primitive field or array slot. The wrapper
        // types below default to null instead.
        adapters.put(int.class, new IntegerTypeAdapter(0));
        adapters.put(long.class, new LongTypeAdapter(0l));
        adapters.put(float.class, new FloatTypeAdapter(0f));
        adapters.put(double.class, new DoubleTypeAdapter(0d));
        adapters.put(boolean.class, new BooleanTypeAdapter(false));
        adapters.put(Integer.class, new IntegerTypeAdapter(null));
        adapters.put(Long.class, new LongTypeAdapter(null));
        adapters.put(Float.class, new FloatTypeAdapter(null));
        adapters.put(Double.class, new DoubleTypeAdapter(null));
        adapters.put(Boolean.class, new BooleanTypeAdapter(null));
        adapters.put(char.class, new CharacterTypeAdapter('\0'));
        adapters.put(Character.class, new CharacterTypeAdapter(null));
        adapters.put(String.class, new StringTypeAdapter());
        adapters.put(Date.class, new DateTypeAdapter());
    }

    public final <T> TypeAdapter<T> getAdapter(Class<T> clz) {
        return getAdapter(new ResultCallback2<>(clz));
    }

    @SuppressWarnings("unchecked")
	public final <T> TypeAdapter<T> getAdapter(ResultCallback2<T> typeToken) {
        if (adapters.containsKey(typeToken.rawType)) {
            return adapters.get(typeToken.rawType);
        }

        if (List.class.isAssignableFrom(typeToken.rawType)) {
            return new ListTypeAdapter<>(typeToken, this);
        }

        if (Enum.class.isAssignableFrom(typeToken.rawType)) {
            // Cast to the raw token because EnumTypeAdapter needs an Enum bound that the generic T
            // does not carry.
            return new EnumTypeAdapter((ResultCallback2) typeToken);
        }

        if (typeToken.rawType.isArray()) {
            return new ArrayTypeAdapter<>(typeToken, this);
        }

        if (Map.class.isAssignableFrom(typeToken.rawType)) {
            return new MapTypeAdapter<>(typeToken, this);
        }

        // Any other type, including one with no annotated fields, is handled reflectively.
        return new ReflectiveTypeAdapter<>(typeToken, this, fieldCache);
    }
}
