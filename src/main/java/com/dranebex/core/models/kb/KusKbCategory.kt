/*
 * Holds one knowledge-base category read from or written to JSON by the Moshi adapter. The two
 * list properties marked @Transient are left out of JSON and stay null until they are assigned.
 */
package com.dranebex.core.models.kb

import com.dranebex.core.adapters.moshi.KusDate
import com.squareup.moshi.JsonClass

/**
 * id and rawJson are var, so they can be set after parsing, and createdAt and updatedAt go through
 * the KusDate qualifier adapter.
 */
@JsonClass(generateAdapter = true)
data class KusKbCategory(
    var id: String = "",
    val title: String?,
    val description: String?,
    val disabled: Boolean? = false,
    val positions: List<String>,
    val categoryPositions: List<String>,
    val parent: String?,
    @KusDate val createdAt: Long,
    @KusDate val updatedAt: Long,
    val published: Boolean,
    val deleted: Boolean? = false,
    @Transient var subcategories: List<KusKbCategory>? = null,
    @Transient var articles: List<KusKbArticle>? = null,
    var rawJson: Any? = null
)
