/*
 * Holds the visited deflection articles under one required "articles" list.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusKbLastDeflectionData(
    val articles: List<KusKbLastDeflectionArticleVisitedData>,
)
