/*
 * Converts JSON values to Integer and back. parseInteger returns null for unreadable input, and
 * read then substitutes the default, 0 for int or null for Integer.
 */
package co.lorbemex.android.libs.json.adapter;

import org.json.JSONException;
import org.json.JSONStringer;

public final class IntegerTypeAdapter implements TypeAdapter {
    private Integer defaultValue;

    public IntegerTypeAdapter(Integer defaultValue) {
        this.defaultValue = defaultValue;
    }

    private static Integer parseInteger(Object json) {
        if (json instanceof Integer) {
            return (Integer) json;
        }

        if (json instanceof Number) {
            Number number = (Number) json;
            // Fractional numbers are truncated toward zero, so 3.9 becomes 3.
            return number.intValue();
        }

        if (json instanceof String) {
            try {
                // Integer.valueOf rejects decimal text, so "3.9" falls to the default even though
                // the number 3.9 would be read as 3.
                return Integer.valueOf((String) json);
            } catch (NumberFormatException e) {

            }
        }

        return null;
    }

    @Override
    public final Object read(Object json) {
        Integer result = parseInteger(json);
        return result != null ? result : defaultValue;
    }

    @Override
    public final void write(Object value, JSONStringer js) {
        try {
            if (value == null) {
                js.value(defaultValue);
            } else if (value instanceof Number) {
                Number number = (Number) value;
                js.value(number.intValue());
            } else if (value instanceof String) {
                // Numeric strings are written as numbers, not as text.
                js.value(Integer.parseInt((String) value));
            } else {
                js.value(defaultValue);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
