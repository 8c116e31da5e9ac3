/*
 * Builds a cached HTTP client and Retrofit instance for the public chat and knowledge-base
 * endpoints. Responses go to a 10 MiB disk cache in an app-private directory. The network
 * interceptor rewrites their caching headers to max-age=0 before they are stored.
 */
package com.dranebex.core.network.services

import android.content.Context
import com.dranebex.core.network.api.KusPublicChatApi
import com.dranebex.core.network.api.KusPublicKbApi
import com.dranebex.core.network.interceptors.CacheInterceptor
import com.squareup.moshi.Moshi
import java.io.File
import okhttp3.Cache
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

internal class KusPublicNetworkManager(
    httpClientBuilder: OkHttpClient.Builder,
    moshi: Moshi,
    baseUrl: String,
    context: Context,
) {

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes; the Int product fits and is widened to Long.
     */
    private val cacheSize: Long = 10 * 1024 * 1024
    private val cacheDir: File = context.getDir(
        "kus_network_cache",
        Context.MODE_PRIVATE
    )

    private val cache = Cache(cacheDir, cacheSize)

    /**
     * As a network interceptor, CacheInterceptor sees the server response before the cache stores
     * it, so the cache follows the rewritten Cache-Control.
     */
    private val cacheHttpClient = httpClientBuilder.addNetworkInterceptor(CacheInterceptor())
        .cache(cache)
        .build()

    private val cacheRetrofit by lazy {
        Retrofit.Builder()
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .client(cacheHttpClient)
            .baseUrl(baseUrl)
            .build()
    }

    internal val chatService by lazy {
        cacheRetrofit.create(KusPublicChatApi::class.java)
    }

    internal val kbService by lazy {
        cacheRetrofit.create(KusPublicKbApi::class.java)
    }
}
