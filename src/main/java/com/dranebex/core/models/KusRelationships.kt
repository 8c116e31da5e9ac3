/*
 * Holds the optional links from one model to others. Every field is nullable, so any relationship
 * absent from the JSON comes back as null. Only attachments uses the list relationship type.
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusRelationships(
    val org: KusObjectRelationship?,
    val customer: KusObjectRelationship?,
    val sentBy: KusObjectRelationship?,
    val attachments: KusListRelationship?,
    val session: KusObjectRelationship?,
    val template: KusObjectRelationship?,
    val dialog: KusObjectRelationship?,
    val node: KusObjectRelationship?,
    val source: KusObjectRelationship?,
    val target: KusObjectRelationship?,
    val kb: KusObjectRelationship?,
    val conversation: KusObjectRelationship?,
    val mergedTo: KusObjectRelationship?,
    val brand: KusObjectRelationship?
)
