/*
 * Converts values to JSON by their type. JSON values, strings, numbers and booleans pass
 * unchanged; enums and characters become text; JsonSerializable objects build their own object.
 * Maps, collections and arrays recurse element by element, and anything else is read field by
 * field through reflection. serializeValue and serializeAttributes turn the result into text.
 */
package com.jalvibex.library.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

/**
 * JSON of the library's data classes: each public, non-static, non-transient field under its own
 * name, null fields left out.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    public static String serialize(JSONObject json) {
        // A null object becomes the text null rather than throwing.
        return json == null ? "null" : json.toString();
    }

    /** JSON text of any value: a data object, list, array, map, string, number or boolean. */
    public static String serializeValue(Object value, boolean pretty) {
        // Pretty printing with a two-space indent applies only to objects and arrays. If it throws
        // JSONException, the compact text is used instead.
        Object json = toJson(value);
        try {
            if (pretty && json instanceof JSONObject) {
                return ((JSONObject) json).toString(2);
            }
            if (pretty && json instanceof JSONArray) {
                return ((JSONArray) json).toString(2);
            }
        } catch (JSONException ignored) {
        }
        // A string is quoted and escaped, so hi becomes "hi". JSONObject.NULL prints as null, and
        // numbers print through their toString.
        return json instanceof String ? JSONObject.quote((String) json) : String.valueOf(json);
    }

    /** The user attributes of a report as one JSON object text. */
    public static String serializeAttributes(Map<String, ?> attributes) throws JSONException {
        // A null map returns null, not the text null. The cast holds because toJson always turns a
        // Map into a JSONObject.
        return attributes == null ? null : serialize((JSONObject) toJson(attributes));
    }

    /** The public fields of a data object. */
    public static JSONObject fieldsToJson(Object object) {
        JSONObject json = new JSONObject();
        // Walks from the runtime class up to Object, so inherited public fields are included.
        // json.has skips a superclass field hidden by a subclass field of the same name, keeping
        // the subclass value.
        for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isPublic(m) || Modifier.isStatic(m) || Modifier.isTransient(m) || json.has(f.getName())) {
                    continue;
                }
                try {
                    Object v = f.get(object);
                    // Null fields are left out instead of being written as null. A field that
                    // fails to read or put is skipped silently.
                    if (v != null) {
                        json.put(f.getName(), toJson(v));
                    }
                } catch (IllegalAccessException | JSONException ignored) {
                }
            }
        }
        return json;
    }

    public static Object toJson(Object value) {
        if (value == null) {
            // Null becomes JSONObject.NULL so that arrays keep its slot. Inside fieldsToJson,
            // nulls never reach here.
            return JSONObject.NULL;
        }
        if (value instanceof JSONObject || value instanceof JSONArray || value instanceof String
                || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        // Enums become their toString, so NoVideoReason gives its lowercase value rather than the
        // constant name.
        if (value instanceof Enum || value instanceof Character) {
            return value.toString();
        }
        if (value instanceof JsonSerializable) {
            return ((JsonSerializable) value).toJsonObject();
        }
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                try {
                    // Keys become their String.valueOf text, so a key whose text matches another's
                    // overwrites it.
                    json.put(String.valueOf(e.getKey()), toJson(e.getValue()));
                } catch (JSONException ignored) {
                }
            }
            return json;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object o : (Collection<?>) value) {
                array.put(toJson(o));
            }
            return array;
        }
        // Primitive arrays are read through reflection, so an int[] holding 1 and 2 becomes [1,2].
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            int n = java.lang.reflect.Array.getLength(value);
            for (int i = 0; i < n; i++) {
                array.put(toJson(java.lang.reflect.Array.get(value, i)));
            }
            return array;
        }
        // As a last resort, the object's public fields are read the same way as a data class.
        return fieldsToJson(value);
    }
}
