/*
 * Converts a labelled rectangle between an object and JSON of the form {"type":...,
 * "rect":{"left","right","top","bottom"}}. Serialising and parsing use the same keys, so
 * toJsonObject output round-trips through fromJsonObject, and fromJsonArray parses a JSON array
 * string element by element through fromJsonObject.
 */
package com.jalvibex.library.webview;

import android.graphics.Rect;

import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TypedRect implements JsonSerializable {

    private static final String TAG = "c";

    public String type;
    public Rect rect;

    @Override
    public JSONObject toJsonObject() {
        JSONObject rectObject = new JSONObject();

        try {
            // putOpt drops the key when type is null, so parsing such output leaves type null.
            rectObject.putOpt("type", type);

            // A null rect writes no "rect" key; for example a Rect with left 1, top 2, right 3,
            // bottom 4 writes {"left":1,"right":3,"top":2,"bottom":4}.
            if (rect != null) {
                JSONObject rectObject2 = new JSONObject();
                rectObject2.put("left", rect.left);
                rectObject2.put("right", rect.right);
                rectObject2.put("top", rect.top);
                rectObject2.put("bottom", rect.bottom);

                rectObject.put("rect", rectObject2);
            }
        } catch (Exception e) {
            Logger.error(TAG, "Failed to convert to json.", e);
            // On failure the partly filled object is returned rather than null.
            return rectObject;
        }

        return rectObject;
    }

    public static TypedRect fromJsonObject(JSONObject json) {
        if (json == null) {
            return null;
        }

        try {
            TypedRect typedRect = new TypedRect();

            if (json.has("type")) {
                typedRect.type = json.getString("type");
            }

            // Absent keys leave fields null, but a present rect missing any of the four ints
            // throws, and the whole result becomes null.
            if (json.has("rect")) {
                typedRect.rect = new Rect();

                JSONObject rectObject = json.getJSONObject("rect");

                typedRect.rect.left = rectObject.getInt("left");
                typedRect.rect.right = rectObject.getInt("right");
                typedRect.rect.top = rectObject.getInt("top");
                typedRect.rect.bottom = rectObject.getInt("bottom");
            }

            return typedRect;

        } catch (Exception e) {
            Logger.error(TAG, "Failed to parse json for: " + json.toString(), e);
            return null;
        }
    }

    public static TypedRect[] fromJsonArray(String json) {
        if (json == null) {
            return null;
        }

        try {
            JSONArray array = new JSONArray(json);

            int len = array.length();

            // Each entry that fails in fromJsonObject stays in the array as null, while a
            // non-object element or a malformed string makes the whole result null; "[]" yields an
            // empty array.
            TypedRect[] rectArray = new TypedRect[len];

            for (int i = 0; i < len; i++) {
                JSONObject obj = array.getJSONObject(i);
                rectArray[i] = fromJsonObject(obj);
            }

            return rectArray;
        } catch (Exception e) {
            Logger.error(TAG, "Failed to parse json for: " + json, e);
            return null;
        }
    }
}
