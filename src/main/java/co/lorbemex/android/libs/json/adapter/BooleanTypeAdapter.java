/*
 * Reads and writes JSON booleans, accepting real booleans and text, and uses a per-instance
 * default for anything else. The factory registers it with false for boolean and with null for
 * Boolean.
 */
package co.lorbemex.android.libs.json.adapter;

import org.json.JSONException;
import org.json.JSONStringer;

public final class BooleanTypeAdapter implements TypeAdapter {
    private Boolean defaultValue;

    public BooleanTypeAdapter(Boolean defaultValue) {
        this.defaultValue = defaultValue;
    }

    private Boolean parseBoolean(Object json) {
        if (json instanceof Boolean) {
            return (Boolean) json;
        }

        if (json instanceof String) {
            try {
                // Boolean.valueOf maps "true" in any letter case to true and every other string to
                // false, so text never reaches the default.
                return Boolean.valueOf((String) json);
            } catch (NumberFormatException e) {

            }
        }

        // Numbers such as 1 are not converted and also give the default.
        return defaultValue;
    }

    @Override
    public final Object read(Object json) {
        return parseBoolean(json);
    }

    @Override
    public final void write(Object value, JSONStringer js) {
        try {
            if (value == null) {
                js.value(defaultValue);
            } else if (value instanceof String) {
                Boolean b = Boolean.valueOf((String) value);
                js.value(b);
            } else if (value instanceof Boolean) {
                js.value(value);
            } else if (value.getClass() == boolean.class) {
                js.value(((Boolean) value).booleanValue());
            } else {
                js.value(defaultValue);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
