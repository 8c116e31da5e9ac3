/*
 * Implemented by types that build their own JSONObject, which JsonUtils.toJson then uses as is.
 */
package com.jalvibex.library.json;

import org.json.JSONObject;

public interface JsonSerializable {
    JSONObject toJsonObject();
}
