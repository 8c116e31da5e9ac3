/*
 * Converts JSON values to Double and back. The given default, 0 for double or null for Double, is
 * used when a value is missing or unreadable.
 */
package co.lorbemex.android.libs.json.adapter;

import org.json.JSONException;
import org.json.JSONStringer;

public final class DoubleTypeAdapter implements TypeAdapter {
    private Double defaultValue;

    public DoubleTypeAdapter(Double defaultValue) {
        this.defaultValue = defaultValue;
    }

    private Double parseDouble(Object json) {
        if (json instanceof Double) {
            return (Double) json;
        }

        // Any other Number, such as an Integer from the parser, is widened, so 3 becomes 3.0.
        if (json instanceof Number) {
            Number number = (Number) json;
            return number.doubleValue();
        }

        if (json instanceof String) {
            try {
                // Numeric text like "2.5" is accepted. Text that does not parse falls through to
                // the default.
                return Double.valueOf((String) json);
            } catch (NumberFormatException e) {

            }
        }

        return defaultValue;
    }

    @Override
    public final Object read(Object json) {
        return parseDouble(json);
    }

    @Override
    public final void write(Object value, JSONStringer js) {
        try {
            if (value == null) {
                js.value(defaultValue);
            } else if (value instanceof Number) {
                Number number = (Number) value;
                js.value(number.doubleValue());
            } else if (value instanceof String) {
                js.value(Double.parseDouble((String) value));
            } else {
                js.value(defaultValue);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
