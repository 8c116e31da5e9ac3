/*
 * Describes one visited deflection article, and all six fields are non-null and required in JSON.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusKbLastDeflectionArticleVisitedData(
    val visited: Int,
    val id: String,
    val version: String,
    val lang: String,
    val title: String,
    val url: String,
)
