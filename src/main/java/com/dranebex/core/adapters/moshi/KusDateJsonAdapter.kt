/*
 * Maps ISO 8601 strings to epoch-millisecond Long values and back for KusDate-qualified values.
 */
package com.dranebex.core.adapters.moshi

import com.google.gson.internal.bind.util.ISO8601Utils
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.text.ParsePosition
import java.util.Date

internal class KusDateJsonAdapter {

    @KusDate
    @FromJson
    fun fromJson(dateString: String): Long {
        // Parsing starts at index 0; unreadable strings make ISO8601Utils throw rather than
        // return.
        return ISO8601Utils.parse(dateString, ParsePosition(0)).time
    }


    @ToJson
    fun toJson(@KusDate timestamp: Long): String {
        return ISO8601Utils.format(Date(timestamp))
    }
}
