/*
 * JSON body for the PubNub auth call; authOrgKeysets defaults to true.
 */
package com.dranebex.core.network.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusPubNubAuthBody(
    val authOrgKeysets: Boolean = true
)
