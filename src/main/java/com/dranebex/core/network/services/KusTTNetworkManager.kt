/*
 * Builds a plain HTTP client without the tracking-token interceptor and a Retrofit instance,
 * created on first use, that exposes the KusPublicTTApi service.
 */
package com.dranebex.core.network.services

import com.dranebex.core.network.api.KusPublicTTApi
import com.squareup.moshi.Moshi
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

internal class KusTTNetworkManager(
    httpClientBuilder: OkHttpClient.Builder,
    moshi: Moshi,
    baseUrl: String,
) {

    /**
     * Adds no interceptors of its own; any the builder already holds are kept.
     */
    private val httpClient = httpClientBuilder
        .build()

    private val retrofit by lazy {
        Retrofit.Builder()
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .client(httpClient)
            .baseUrl(baseUrl)
            .build()
    }

    val ttService: KusPublicTTApi by lazy {
        retrofit.create(KusPublicTTApi::class.java)
    }
}
