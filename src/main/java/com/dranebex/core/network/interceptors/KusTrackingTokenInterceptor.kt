/*
 * Adds a tracking token header to each request, and first fetches and stores a token when the
 * repository has no usable one. The fetch is a GET to the current-token endpoint sent through the
 * same chain. Moshi parses its JSON body, the repository saves the result, and the original
 * request is then sent with the new token. Every call through proceedDeletingTokenOnError clears
 * the stored token on a 401, so the next request fetches again.
 */
package com.dranebex.core.network.interceptors

import com.dranebex.core.models.KusTrackingToken
import com.dranebex.core.repository.KusTrackingTokenRepository
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

internal class KusTrackingTokenInterceptor(
    private val moshi: Moshi,
    private val baseUrl: String,
    private val trackingTokenRepository: KusTrackingTokenRepository,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val trackingToken = trackingTokenRepository.getToken()
        val request = chain.request()
        // The branch runs when the stored object is null, its token is null, or the token is
        // blank. A missing value makes the safe-call chain yield null, and null != false is true.
        return if (trackingToken?.token?.isNullOrBlank() != false) {
            // No usable tracking token, fetch the current one first
            KusLog.kusLogDebug("Fetching TT from interceptor")
            val fetchTokenRequest =
                request.newBuilder()
                    .get()
                    .url("$baseUrl/c/v1/tracking/tokens/current")
                    .addHeaders(trackingToken?.token.orEmpty())
                    .build()
            val ttResponse = proceedDeletingTokenOnError(chain, fetchTokenRequest)
            if (ttResponse.isSuccessful) {
                val adapter: JsonAdapter<KusTrackingToken> =
                    moshi.adapter(KusTrackingToken::class.java)
                val tokenObj = adapter.fromJson(ttResponse.body?.string())

                KusLog.kusLogDebug("TT Response $tokenObj")
                tokenObj?.let { trackingTokenRepository.saveTT(it) }

                request.newBuilder()
                    .addHeaders(tokenObj?.token ?: "")
                    .build()
                    .let { proceedDeletingTokenOnError(chain, it) }
            } else {
                // The failed fetch response is closed before the chain proceeds a second time,
                // because OkHttp needs earlier responses closed before an interceptor calls
                // proceed again.
                ttResponse.close()
                // The original request is sent without a tracking token header.
                proceedDeletingTokenOnError(chain, chain.request())
            }
        } else {
            chain.request().newBuilder()
                .addHeaders(trackingToken?.token ?: "")
                .build()
                .let { proceedDeletingTokenOnError(chain, it) }
        }
    }

    private fun proceedDeletingTokenOnError(
        chain: Interceptor.Chain,
        request: Request,
    ): Response {
        val response = chain.proceed(request)
        // A 401 shows the token was rejected, and clearing it forces a fresh fetch on the next
        // intercept. The response is still returned unchanged.
        if (response.code == 401) {
            trackingTokenRepository.clear()
        }
        return response
    }

    private fun Request.Builder.addHeaders(token: String) =
        header("x-dranebex-tracking-token", token)
}
