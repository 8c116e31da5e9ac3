package com.dranebex.core.utils.helpers

/**
 * What the SDK keeps across app restarts: the customer's tracking token and the push token.
 */
interface KusSharedPreferences {
    var newDeviceToken: String?
    fun getTrackingToken(): String?
    fun setTrackingToken(token: String)
    fun reset()
}
