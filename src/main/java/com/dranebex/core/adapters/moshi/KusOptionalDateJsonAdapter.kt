/*
 * Maps ISO 8601 strings to nullable epoch-millisecond Long values and back for
 * KusOptionalDate-qualified values.
 */
package com.dranebex.core.adapters.moshi

import com.google.gson.internal.bind.util.ISO8601Utils
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.text.ParsePosition
import java.util.Date

internal class KusOptionalDateJsonAdapter {

    @KusOptionalDate
    @FromJson
    fun fromJson(dateString: String): Long? {
        return ISO8601Utils.parse(dateString, ParsePosition(0)).time
    }

    @ToJson
    fun toJson(@KusOptionalDate timestamp: Long?): String {
        // A null timestamp falls back to 0, so it is written as the epoch start.
        return ISO8601Utils.format(Date(timestamp ?: 0))
    }
}
