/*
 * Holds two parallel lists, filled by FieldCache, in which index i gives a reflected field and the
 * JSON key it maps to.
 */
package co.lorbemex.android.libs.json;

import java.lang.reflect.Field;
import java.util.ArrayList;

public final class FieldList {
    ArrayList<Field> fields;
    ArrayList<String> names;

    /**
     * Callers must check this before indexing, because the lists stay null when no field
     * qualified.
     */
    public final int size() {
        if (fields == null) {
            return 0;
        }
        return fields.size();
    }

    public final Field getField(int i) {
        return fields.get(i);
    }

    public final String getName(int i) {
        return names.get(i);
    }
}
