/*
 * Converts JSON numbers and numeric strings to Long and back. Anything it cannot read, or a value
 * of an unknown type, becomes the default passed to the constructor, which may be null.
 */
package co.lorbemex.android.libs.json.adapter;

import org.json.JSONException;
import org.json.JSONStringer;

public final class LongTypeAdapter implements TypeAdapter {
    private Long defaultValue;

    public LongTypeAdapter(Long defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public final Object read(Object json) {
        if (json instanceof Number) {
            // Any Number is narrowed to long, so 3.9 reads as 3.
            return ((Number) json).longValue();
        }
        if (json instanceof String) {
            try {
                // The string is not trimmed: "12" gives 12, but " 12" gives the default.
                return Long.valueOf((String) json);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    @Override
    public final void write(Object value, JSONStringer js) {
        try {
            if (value instanceof Number) {
                js.value(((Number) value).longValue());
            } else if (value instanceof String) {
                // A numeric string is written as a JSON number, so "12" is written as 12.
                js.value(Long.parseLong((String) value));
            } else {
                // Nulls and other types write the default; a null default is written as JSON null.
                js.value(defaultValue);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
