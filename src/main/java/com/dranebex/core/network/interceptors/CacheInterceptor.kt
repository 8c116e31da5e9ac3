package com.dranebex.core.network.interceptors

import java.util.concurrent.TimeUnit
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response

const val CACHE_CONTROL_HEADER = "Cache-Control"
/**
 * With max-age of 0, a stored response is stale at once, so a cache has to revalidate it before
 * reusing it.
 */
const val MAX_AGE_SECONDS = 0
const val PRAGMA_HEADER = "Pragma"

internal class CacheInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {

        val originalResponse = chain.proceed(chain.request())
        val cacheControl = CacheControl.Builder()
            .maxAge(MAX_AGE_SECONDS, TimeUnit.SECONDS).build()

        return originalResponse.newBuilder()
            .removeHeader(PRAGMA_HEADER)
            .removeHeader(CACHE_CONTROL_HEADER)
            .header(CACHE_CONTROL_HEADER, cacheControl.toString())
            .build()
    }
}
