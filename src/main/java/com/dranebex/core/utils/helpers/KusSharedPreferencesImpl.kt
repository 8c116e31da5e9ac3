package com.dranebex.core.utils.helpers

import android.content.Context

internal class KusSharedPreferencesImpl(context: Context) : KusSharedPreferences {

    private val preferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    override var newDeviceToken: String?
        get() = preferences.getString(KEY_DEVICE_TOKEN, null)
        set(value) = preferences.edit().putString(KEY_DEVICE_TOKEN, value).apply()

    override fun getTrackingToken(): String? = preferences.getString(KEY_TRACKING_TOKEN, null)

    override fun setTrackingToken(token: String) {
        preferences.edit().putString(KEY_TRACKING_TOKEN, token).apply()
    }

    /**
     * Forgets the tracking token; the push token belongs to the device and stays.
     */
    override fun reset() {
        preferences.edit().remove(KEY_TRACKING_TOKEN).apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "com.dranebex.core.preferences"
        const val KEY_TRACKING_TOKEN = "tracking_token"
        const val KEY_DEVICE_TOKEN = "device_token"
    }
}
