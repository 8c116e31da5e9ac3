/*
 * Static helpers shared by the adapters. They reduce reflective Type values to raw classes or to
 * their type arguments, and turn a parsed value or JSON text into a JSONObject or JSONArray. They
 * also read field values and create the empty instances that reading fills in.
 */
package co.lorbemex.android.libs.json;

import co.lorbemex.android.clean.data.ResultCallback2;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TypeUtils {
    /**
     * Example: List<String> gives List.class. The generic array List<String>[] gives List[].class,
     * built from a zero-length array of the raw component. Type variables and wildcards reach the
     * else branch and throw SerializationException.
     */
    public static Class<?> getRawType2(Type type) {
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        } else if (type instanceof Class) {
            return (Class<?>) type;
        } else if (type instanceof GenericArrayType) {
            Type componentType = ((GenericArrayType) type).getGenericComponentType();
            Class<?> rawComponentType = getRawType2(componentType);
            return Array.newInstance(rawComponentType, 0).getClass();
        } else {
            throw new SerializationException("Can't get the raw type of " + type);
        }
    }

    /**
     * Returns null when access is refused. ReflectiveTypeAdapter then leaves that field out of the
     * output, just as if its value were null.
     */
    public static Object getFieldValue(Field field, Object inst) {
        try {
            return field.get(inst);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * For Map<String, Integer> this gives String. A raw, non-parameterized type falls back to
     * String.class.
     */
    public static Type getFirstTypeArgument(ResultCallback2 rc) {
        if (!(rc.type instanceof ParameterizedType)) {
            return String.class;
        }

        ParameterizedType pt = (ParameterizedType) rc.type;
        Type[] types = pt.getActualTypeArguments();
        return types[0];
    }

    /**
     * Accepts an already parsed array or JSON text. Any other value, or text that does not parse
     * as an array, gives null, and the adapters treat that as a null result.
     */
    public static JSONArray toJsonArray(Object value) {
        if (value == null) {
            return null;
        }

        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }

        if (value instanceof String) {
            // Try to convert String to JSONArray
            try {
                return new JSONArray((String) value);
            } catch (JSONException e) {

            }
        }

        return null;
    }

    /**
     * For Map<String, Integer> this gives Integer. A raw type falls back to Object.class.
     */
    public static Type getSecondTypeArgument(ResultCallback2 rc) {
        if (!(rc.type instanceof ParameterizedType)) {
            return Object.class;
        }

        ParameterizedType pt = (ParameterizedType) rc.type;
        Type[] types = pt.getActualTypeArguments();
        return types[1];
    }

    /**
     * Same contract as toJsonArray but for objects: text that fails to parse yields null instead
     * of an exception.
     */
    public static JSONObject toJsonObject(Object value) {
        if (value == null) {
            return null;
        }

        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }

        if (value instanceof String) {
            try {
                return new JSONObject((String) value);
            } catch (JSONException e) {

            }
        }

        return null;
    }

    /**
     * For a plain class this returns null when the class is not an array.
     */
    public static Type getComponentType(ResultCallback2 rc) {
        Type componentType = null;
        if (rc.type instanceof GenericArrayType) {
            componentType = ((GenericArrayType) rc.type).getGenericComponentType();
        } else {
            componentType = rc.rawType.getComponentType();
        }

        return componentType;
    }

    /**
     * List<Foo> gives Foo.class and a raw List gives Object.class. The element type must itself
     * reduce through getRawType2.
     */
    public static Class<?> getElementRawType(ResultCallback2 rc) {
        Type elementType;

        if (rc.type instanceof ParameterizedType) {
            elementType = ((ParameterizedType) rc.type).getActualTypeArguments()[0];
        } else {
            elementType = Object.class;
        }

        return getRawType2(elementType);
    }

    @SuppressWarnings("unchecked")
	public static <T> T newInstance(ResultCallback2<T> rc) {
        try {
            if (rc.rawType == List.class) {
                return (T) new ArrayList<>();
            } else if (rc.rawType == Map.class) {
                return (T) new HashMap<>();
            } else {
                return rc.rawType.newInstance();
            }
        } catch (InstantiationException e) {
            throw new SerializationException(e);
        } catch (IllegalAccessException e) {
            throw new SerializationException(e);
        }
    }
}
