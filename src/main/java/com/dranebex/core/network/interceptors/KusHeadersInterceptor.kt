/*
 * Stamps each outgoing request with fixed identification headers, an Accept-Language value, a JSON
 * content type and a user agent, then passes the rebuilt request down the chain.
 */
package com.dranebex.core.network.interceptors

import android.os.Build
import com.dranebex.core.utils.extensions.formattedLanguage
import com.dranebex.core.utils.log.KusLog
import java.util.Locale
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

internal class KusHeadersInterceptor(val locale: Locale?) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val requestBuilder = chain.request().newBuilder()
            .apply {
                header("X-Dranebex", "dranebex")
                // Uses formattedLanguage from the supplied locale; a null locale falls back to the
                // language code of the device default locale.
                header("Accept-Language",
                    locale?.formattedLanguage() ?: Locale.getDefault().language)
                header("x-dranebex-client", "customer-android")
                header("x-dranebex-version", "release-v2.6.1")
                header("Content-Type", "application/json")
            }.addUserAgentHeader()

        return chain.proceed(requestBuilder.build())
    }

    /**
     * If building or setting the header throws, the error is logged and the builder comes back
     * without the header, so the request still goes out.
     */
    private fun Request.Builder.addUserAgentHeader() = try {
        header("User_Agent", getUserAgentHeaderValue())
    } catch (exception: Exception) {
        KusLog.kusLogError("Error while adding UserAgentHeader", exception, true)
        this
    }

    private fun getUserAgentHeaderValue() =
        "com.dranebex.core/2.6.1 " +
                "(${Build.MODEL}; android ${Build.VERSION.RELEASE};)"
}
