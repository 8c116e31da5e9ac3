/*
 * Converts JSON values to Float and back. parseFloat returns null for unreadable input, and read
 * then substitutes the default, 0 for float or null for Float.
 */
package co.lorbemex.android.libs.json.adapter;

import org.json.JSONException;
import org.json.JSONStringer;

public final class FloatTypeAdapter implements TypeAdapter {
    private Float defaultValue;

    public FloatTypeAdapter(Float defaultValue) {
        this.defaultValue = defaultValue;
    }

    private static Float parseFloat(Object json) {
        if (json instanceof Float) {
            return (Float) json;
        }

        if (json instanceof Number) {
            Number number = (Number) json;
            // Doubles from the parser are narrowed to float, so 0.1 becomes the nearest float
            // value.
            return Float.valueOf(number.floatValue());
        }

        if (json instanceof String) {
            try {
                return Float.valueOf((String) json);
            } catch (NumberFormatException e) {

            }
        }

        return null;
    }

    @Override
    public final Object read(Object json) {
        Float value = parseFloat(json);
        return value != null ? value : defaultValue;
    }

    @Override
    public final void write(Object value, JSONStringer js) {
        try {
            if (value == null) {
                js.value(defaultValue);
            } else if (value instanceof Number) {
                Number number = (Number) value;
                js.value(number.floatValue());
            } else {
                js.value(defaultValue);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
