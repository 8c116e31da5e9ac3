/*
 * Maps a char or Character to a one-character JSON string and back. Missing or unusable values
 * give the per-instance default.
 */
package co.lorbemex.android.libs.json.adapter;

import org.json.JSONException;
import org.json.JSONStringer;

public final class CharacterTypeAdapter implements TypeAdapter {
    private Character defaultValue;

    public CharacterTypeAdapter(Character defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public final Object read(Object json) {
        if (json instanceof Character) {
            return (Character) json;
        }

        if (json instanceof String) {
            String js = (String) json;
            // Only a string of exactly one character is accepted. "ab" or an empty string gives
            // the default, which is the null character for char and null for Character.
            if (js.length() == 1) {
                return Character.valueOf(js.charAt(0));
            }
        }

        return defaultValue;
    }

    @Override
    public final void write(Object value, JSONStringer js) {
        try {
            if (value == null) {
                js.value(defaultValue);
            } else if (value instanceof Character) {
                // Written as a string, because JSON has no character type.
                js.value(value.toString());
            } else if (value.getClass() == char.class) {
                js.value(String.valueOf(value));
            } else {
                js.value(defaultValue);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
