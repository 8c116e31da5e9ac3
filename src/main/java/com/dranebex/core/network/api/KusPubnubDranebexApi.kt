/*
 * Posts the PubNub auth request and reads the reply into the same body type.
 */
package com.dranebex.core.network.api

import retrofit2.http.Body
import retrofit2.http.POST

interface KusPubnubDranebexApi {

    @POST("/c/v1/pubnub/auth")
    suspend fun postPubnubAuth(@Body channel: KusPubNubAuthBody): KusPubNubAuthBody
}
