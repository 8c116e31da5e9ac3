/*
 * Writes dates wrapped in an object with a single "date" key holding DateUtils.formatIso8601 text.
 * Reads either that wrapped form or a bare date.
 */
package co.lorbemex.android.libs.json.adapter;

import co.lorbemex.android.common.util.DateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public final class DateTypeAdapter implements TypeAdapter {
    /**
     * Tries, in order: a Date object, text DateUtils can parse directly, text that parses as a
     * JSON object, and an already parsed object. In the two object cases the "date" entry is
     * parsed. Anything else gives null.
     */
    private static Date parseDate(Object json) {
        JSONObject jo = null;

        if (json instanceof Date) {
            return (Date) json;
        } else if (json instanceof String) {
            Date date = DateUtils.parseDate((String) json);
            if (date != null) {
                return date;
            }

            try {
                jo = new JSONObject((String) json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (json instanceof JSONObject) {
            jo = (JSONObject) json;
        }

        if (jo == null) {
            return null;
        }

        return DateUtils.parseDate(jo.optString("date"));
    }

    @Override
    public final Object read(Object json) {
        return parseDate(json);
    }

    @Override
    public final void write(Object value, JSONStringer js) {
        try {
            // The wrapper object is always written, even for a null value, and the read path
            // unwraps it through its "date" lookup.
            js.object();
            js.key("date");

            // Strings are written unchanged inside the wrapper. Any other non-Date value becomes
            // JSON null, still inside the wrapper.
            if (value == null) {
                value = JSONObject.NULL;
            } else if (value instanceof Date) {
                Date date = (Date) value;
                value = DateUtils.formatIso8601(date);
            } else if (!(value instanceof String)) {
                value = JSONObject.NULL;
            }

            js.value(value);
            js.endObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
