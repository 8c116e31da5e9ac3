/*
 * Builds the HTTP client and Retrofit instance for the chat and pubnub endpoints that need a
 * token, adding the tracking-token interceptor so each call carries one. The client is built as
 * soon as the manager is constructed. Retrofit and each service proxy are created on first access
 * and reused after that.
 */
package com.dranebex.core.network.services

import com.dranebex.core.network.api.KusClientChatApi
import com.dranebex.core.network.api.KusPubnubDranebexApi
import com.dranebex.core.network.interceptors.KusTrackingTokenInterceptor
import com.dranebex.core.repository.KusTrackingTokenRepository
import com.squareup.moshi.Moshi
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

internal class KusClientNetworkManager(
    httpClientBuilder: OkHttpClient.Builder,
    moshi: Moshi,
    baseUrl: String,
    trackingTokenRepository: KusTrackingTokenRepository,
) {

    /**
     * addInterceptor changes the builder that was passed in. If the same builder is shared, any
     * client built from it later also gets this interceptor.
     */
    private val authHttpClient = httpClientBuilder
        .addInterceptor(
            KusTrackingTokenInterceptor(
                moshi,
                baseUrl,
                trackingTokenRepository
            )
        )
        .build()

    private val clientRetrofit by lazy {
        Retrofit.Builder()
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .client(authHttpClient)
            .baseUrl(baseUrl)
            .build()
    }

    val chatService: KusClientChatApi by lazy {
        clientRetrofit.create(KusClientChatApi::class.java)
    }

    val pubnubService: KusPubnubDranebexApi by lazy {
        clientRetrofit.create(KusPubnubDranebexApi::class.java)
    }
}
