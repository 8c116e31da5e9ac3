/*
 * Declares access to a tracking token and a customer id: a cached read, a suspending fetch,
 * setters, and clear().
 */
package com.dranebex.core.repository

import com.dranebex.core.models.KusTrackingToken

internal interface KusTrackingTokenRepository {
    fun getToken(): KusTrackingToken?
    suspend fun fetchTT(): KusTrackingToken?
    fun saveTT(tt: KusTrackingToken)
    suspend fun getCustomerId(): String?
    fun setCustomerId(customerId: String)
    fun clear()
}
