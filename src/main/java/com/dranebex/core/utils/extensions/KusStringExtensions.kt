/*
 * Decodes a URL-safe Base64 string into UTF-8 text and parses that text as a JSON object.
 */
package com.dranebex.core.utils.extensions

import android.util.Base64
import kotlin.text.Charsets
import org.json.JSONObject

internal fun String.jsonFromBase64EncodedJsonString(): JSONObject {
    // Invalid Base64 input makes Base64.decode throw IllegalArgumentException.
    val data = Base64.decode(this, Base64.URL_SAFE or Base64.NO_PADDING)
    // Text that isn't a JSON object makes this constructor throw JSONException.
    return JSONObject(String(data, Charsets.UTF_8))
}
