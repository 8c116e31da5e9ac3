/*
 * Holds a tracking token, the only required value; every other field defaults to null or false.
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusTrackingToken(
    var id: String? = null,
    var rawJson: Any? = null,
    var customerId: String? =  null,
    val trackingId: String? = null,
    val token: String,
    val verified: Boolean = false,
    val isSharedPref: Boolean = false)
