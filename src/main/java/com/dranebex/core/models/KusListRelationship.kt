/*
 * A nullable links object with a required, non-null list of relationship data.
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusListRelationship(
    val links: KusLinks?,
    val data: List<KusRelationshipData>
)
