/*
 * Builds, once per class, the list of a class's own declared fields that carry @JsonField, each
 * paired with its JSON key, and keeps that list in a map for later calls. Only fields declared
 * directly on the given class are scanned, so a caller walking a class hierarchy must ask for each
 * class in turn.
 */
package co.lorbemex.android.libs.json;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;

public final class FieldCache {
    /**
     * Keyed by class. Entries are never removed, and an entry is stored even when no field
     * qualifies.
     */
    private HashMap<Class, FieldList> cache = new HashMap<>();

    /**
     * Synchronized so concurrent callers share one map. The first call for a class does the
     * reflection, and later calls return the same FieldList object.
     */
    public final synchronized FieldList getFields(Class clz) {
        String jsonFieldName;

        FieldList fieldList = cache.get(clz);
        if (fieldList == null) {
            fieldList = new FieldList();

            for (Field field : clz.getDeclaredFields()) {
                int modifiers = field.getModifiers();

                // Static and transient fields are never part of the JSON form, whether or not they
                // are annotated.
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) {
                    continue;
                }

                JsonField jsonField = field.getAnnotation(JsonField.class);
                if (jsonField != null) {
                    jsonFieldName = jsonField.name();
                } else {
                    jsonFieldName = null;
                }

                if (jsonFieldName != null) {
                    if (!field.isAccessible()) {
                        try {
                            field.setAccessible(true);
                        } catch (SecurityException e) {
                            // A field that cannot be made accessible is left out, and the rest of
                            // the class is still scanned.
                            continue;
                        }
                    }

                    // The lists are created lazily, so a class with no usable fields keeps both
                    // null and FieldList.size() reports 0.
                    if (fieldList.fields == null) {
                        fieldList.fields = new ArrayList<>();
                        fieldList.names = new ArrayList<>();
                    }

                    fieldList.fields.add(field);
                    fieldList.names.add(jsonFieldName);
                }
            }

            cache.put(clz, fieldList);
        }

        return fieldList;
    }
}
