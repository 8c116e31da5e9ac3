/*
 * Reads and writes plain objects field by field, using the @JsonField fields that FieldCache
 * reports for each class in the hierarchy. The walk runs from the topmost superclass below Object
 * down to the class itself. Each field's generic type selects its own adapter from the factory, so
 * nested objects, lists and maps recurse through the same code. When a subclass is written under a
 * supertype, a "__clazz__" key carries the runtime class name, and reading uses that name to build
 * the subclass.
 */
package co.lorbemex.android.libs.json.adapter;

import co.lorbemex.android.clean.data.ResultCallback2;
import co.lorbemex.android.libs.logging.Logger;
import co.lorbemex.android.libs.json.FieldCache;
import co.lorbemex.android.libs.json.FieldList;
import co.lorbemex.android.libs.json.SerializationException;
import co.lorbemex.android.libs.json.TypeAdapterFactory;
import co.lorbemex.android.libs.json.TypeUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public final class ReflectiveTypeAdapter<T> implements TypeAdapter<T> {
    private TypeAdapterFactory factory;
    private FieldCache fieldCache;
    private ResultCallback2<T> typeToken;

    public ReflectiveTypeAdapter(ResultCallback2<T> typeToken, TypeAdapterFactory factory, FieldCache fieldCache) {
        this.factory = factory;
        this.fieldCache = fieldCache;
        this.typeToken = typeToken;
    }

    /**
     * Pushes the type, then each superclass through its generic superclass so type arguments
     * survive, stopping before Object. For C extends B extends A, the stack holds C, B, A and pops
     * A first, so superclass fields are handled before subclass fields.
     */
    private static Stack<ResultCallback2> getClassHierarchy(ResultCallback2 rc) {
        Stack<ResultCallback2> classHierarchy = new Stack<>();
        classHierarchy.add(rc);
        while (rc.rawType.getSuperclass() != Object.class) {
            Type superClassType = rc.rawType.getGenericSuperclass();
            rc = new ResultCallback2(superClassType);
            classHierarchy.add(rc);
        }
        return classHierarchy;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final T read(Object json) {
        JSONObject jo = TypeUtils.toJsonObject(json);
        if (jo == null) {
            return null;
        }

        // Check the class polymorphic
        if (jo.has("__clazz__")) {
            String className = jo.optString("__clazz__");
            // A name equal to the declared type changes nothing. Otherwise the named class is
            // loaded without running its static initializer.
            if (!className.equals(typeToken.rawType.getName())) {
                // found son class, convert to sub class type
                try {
                    Class<?> subClass = Class.forName(className, false,
                            ReflectiveTypeAdapter.class.getClassLoader());
                    if (typeToken.rawType.isAssignableFrom(subClass)) {
                        @SuppressWarnings("rawtypes")
                        TypeAdapter adapter = factory.getAdapter(subClass);
                        // The subclass adapter receives the original input. Its own type now
                        // matches "__clazz__", so it reads directly instead of delegating again.
                        return (T) adapter.read(json);
                    }
                    // A name that is not a subtype is logged and ignored, and the object is read
                    // as the declared type.
                    Logger.d("Invalid class type: " + className
                            + ", Expected type: " + typeToken.rawType);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        // The instance exists before any field is set, so fields missing from the JSON keep the
        // values the constructor gave them.
        T instance = TypeUtils.newInstance(typeToken);

        Stack<ResultCallback2> classHierarchy = getClassHierarchy(typeToken);
        while (!classHierarchy.empty()) {
            ResultCallback2 rc = classHierarchy.pop();

            FieldList fieldList = fieldCache.getFields(rc.rawType);
            for (int i = 0; i < fieldList.size(); i++) {
                String key = fieldList.getName(i);
                Object value = jo.opt(key);
                // opt returns null only for absent keys. A JSON null arrives as JSONObject.NULL
                // and is passed on to the field's adapter.
                if (value == null) {
                    continue;
                }

                Field field = fieldList.getField(i);
                // Reassigning rc here does not disturb the hierarchy walk, which pops its next
                // entry fresh on each pass.
                rc = new ResultCallback2<>(field.getGenericType());

                @SuppressWarnings("rawtypes")
				TypeAdapter adapter = factory.getAdapter(rc);
                if (adapter != null) {
                    Object typedValue = adapter.read(value);

                    try {
                        // Access was granted in FieldCache. Any IllegalAccessException here is
                        // rethrown as SerializationException rather than skipped.
                        field.set(instance, typedValue);
                    } catch (IllegalAccessException e) {
                        throw new SerializationException(e);
                    }
                }
            }
        }

        return instance;
    }

    private void writeFields(Object value, JSONStringer js) throws JSONException {
        js.object();

        ResultCallback2 rc;
        // A strict subtype of the declared type gets the "__clazz__" key first and is written with
        // its runtime class's fields. An exact match uses the declared token.
        if ((typeToken.rawType != value.getClass())
                && (typeToken.rawType.isAssignableFrom(value.getClass()))) {
            // Append the field of class type name, used for polymorphic serialization.
            js.key("__clazz__");
            js.value(value.getClass().getName());
            rc = new ResultCallback2<>(value.getClass());
        } else {
            rc = typeToken;
        }

        Stack<ResultCallback2> classHierarchy = getClassHierarchy(rc);
        while (!classHierarchy.empty()) {
            rc = classHierarchy.pop();

            FieldList fieldList = fieldCache.getFields(rc.rawType);
            for (int i = 0; i < fieldList.size(); i++) {
                Field field = fieldList.getField(i);
                Object fieldValue = TypeUtils.getFieldValue(field, value);
                // Null fields, and fields whose value could not be read, are omitted rather than
                // written as null.
                if (fieldValue == null) {
                    continue;
                }

                @SuppressWarnings({"unchecked", "rawtypes"})
                TypeAdapter adapter = factory.getAdapter(new ResultCallback2(field.getGenericType()));
                // The key is written only after the null check, so every key emitted is followed
                // by a value.
                js.key(fieldList.getName(i));
                adapter.write(fieldValue, js);
            }
        }

        js.endObject();
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void write(Object value, JSONStringer js) {
        try {
            if (value == null) {
                js.value(JSONObject.NULL);
                return;
            }

            // A value of the wrong type becomes JSON null plus a debug log line instead of an
            // exception.
            if (!typeToken.rawType.isInstance(value)) {
                js.value(JSONObject.NULL);

                Logger.d("Invalid instance type: " + value
                        + ", Expected type: " + typeToken.rawType);
                return;
            }

            writeFields(value, js);
        } catch (JSONException e) {

        }
    }
}
