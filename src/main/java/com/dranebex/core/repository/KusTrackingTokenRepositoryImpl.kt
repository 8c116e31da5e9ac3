/*
 * Keeps one tracking token in memory, backed by the token string saved in shared preferences, and
 * refreshes it from the public API on the IO dispatcher. getToken fills the in-memory copy from
 * preferences on first use. fetchTT sends the current token string to the API and stores the reply
 * through saveTT. getCustomerId falls back to fetchTT when the current token has no customer id.
 * clear resets both stores.
 */
package com.dranebex.core.repository

import com.dranebex.core.models.KusTrackingToken
import com.dranebex.core.network.api.KusPublicTTApi
import com.dranebex.core.utils.helpers.KusSharedPreferences
import com.dranebex.core.utils.log.KusLog
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class KusTrackingTokenRepositoryImpl(
    private val ttChatApi: KusPublicTTApi,
    private val sharedPreferences: KusSharedPreferences,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : KusTrackingTokenRepository {

    private var trackingToken: KusTrackingToken? = null

    override fun getToken(): KusTrackingToken? {

        // Didn't fetch the TT, lets get from shared pref
        if (trackingToken == null) {
            val savedToken = sharedPreferences.getTrackingToken()
            if (savedToken != null) {
                KusLog.kusLogDebug("Returning from Shared pref Tracking token")
                // Caching here means later calls skip the preference read; only the token string
                // is restored and the token is flagged as coming from preferences.
                trackingToken = KusTrackingToken(token = savedToken, isSharedPref = true)
            }
        }

        return trackingToken
    }

    override suspend fun getCustomerId(): String? {
        val tt = getToken() ?: return null

        tt.customerId?.let { return it }

        // The token has no customer id yet, so refresh it; a failed fetch returns null here.
        val tempTT = fetchTT()

        return tempTT?.customerId
    }

    override fun setCustomerId(customerId: String) {
        // Does nothing when no token is cached, so the id is lost until a token exists.
        trackingToken?.customerId = customerId
    }

    override suspend fun fetchTT(): KusTrackingToken? = withContext(ioDispatcher) {
        try {
            KusLog.kusLogDebug("Fetching Tracking Token from server")
            // With no known token, an empty string is sent as the previous token.
            val prevToken = getToken()?.token.orEmpty()
            val newTT = ttChatApi.refreshTrackingToken(prevToken)

            KusLog.kusLogDebug("Is new TT token equal to old? = ${prevToken == newTT.token}")
            saveTT(newTT)

            newTT
        } catch (e: Exception) {
            KusLog.kusLogError("Exception while fetching Tracking Token", e)
            null
        }
    }

    override fun saveTT(tt: KusTrackingToken) {
        sharedPreferences.setTrackingToken(tt.token)
        trackingToken = tt
    }

    override fun clear() {
        sharedPreferences.reset()
        trackingToken = null
    }
}
