/*
 * Maps enum constants to their names in JSON and back, for the enum class held by the type token
 * the factory passed in.
 */
package co.lorbemex.android.libs.json.adapter;

import co.lorbemex.android.clean.data.ResultCallback2;

import org.json.JSONException;
import org.json.JSONStringer;

public final class EnumTypeAdapter<T extends Enum> implements TypeAdapter {
    private ResultCallback2<T> typeToken;

    public EnumTypeAdapter(ResultCallback2<T> typeToken) {
        this.typeToken = typeToken;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final Object read(Object json) {
        if (json instanceof Enum) {
            return (Enum) json;
        }

        if (json instanceof String) {
            try {
                // The name must match a constant exactly. For a constant RED, "RED" gives it,
                // while "red" makes valueOf throw and the result is null.
                return Enum.valueOf(typeToken.rawType, (String) json);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        // Numbers and other values are not treated as ordinals; they give null.
        return null;
    }

    @Override
    public final void write(Object value, JSONStringer js) {
        try {
            // isInstance is false for null, so a null value takes the else branch and is written
            // as null.
            if (typeToken.rawType.isInstance(value)) {
                js.value(((Enum) value).name());
            } else {
                // Write the string only if it names one of the constants
                if (value instanceof String) {
                    // getEnumConstants returns null when the raw type is not an enum class.
                    Object[] constants = typeToken.rawType.getEnumConstants();
                    if (constants == null) {
                        js.value(null);
                        return;
                    }

                    boolean found = false;
                    for (Object obj : constants) {
                        if (((Enum) obj).name().equals(value)) {
                            js.value(value);
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        js.value(null);
                    }
                } else {
                    js.value(null);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
