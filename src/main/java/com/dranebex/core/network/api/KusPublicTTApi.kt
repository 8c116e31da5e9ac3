/*
 * Fetches the current tracking token, sending the token the caller already holds in the
 * x-dranebex-tracking-token header.
 */
package com.dranebex.core.network.api

import com.dranebex.core.models.KusTrackingToken
import retrofit2.http.GET
import retrofit2.http.Header

interface KusPublicTTApi {

    @GET("/c/v1/tracking/tokens/current")
    suspend fun refreshTrackingToken(
        @Header("x-dranebex-tracking-token")
        currentToken: String,
    ): KusTrackingToken
}
