/*
 * Pairs optional links with the required type and id of one relationship.
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusObjectRelationship(
    val links: KusLinks?,
    val data: KusRelationshipData
)
