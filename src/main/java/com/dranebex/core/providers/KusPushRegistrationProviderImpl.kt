package com.dranebex.core.providers

import com.dranebex.core.exception.KusApplicationException
import com.dranebex.core.models.KusResult
import com.dranebex.core.network.services.KusPubnubApi
import com.dranebex.core.utils.helpers.KusSharedPreferences
import com.dranebex.core.utils.log.KusLog

class KusPushRegistrationProviderImpl(
    private val pubnubService: KusPubnubApi,
    private val sharedPreferences: KusSharedPreferences
) : KusPushRegistrationProvider {

    override suspend fun registerDeviceToken(deviceToken: String?): KusResult<Boolean> {
        // Null, empty or whitespace-only tokens return an Error, and nothing is saved or
        // registered.
        if (deviceToken.isNullOrBlank())
            return KusResult.Error(KusApplicationException("Blank device token"))
        KusLog.kusLogDebug("Saving New Device Token")
        // The token is saved locally before the pubnub registration call is made.
        sharedPreferences.newDeviceToken = deviceToken
        pubnubService.registerDeviceToken(deviceToken)
        return KusResult.Success(true)
    }

    override suspend fun deregisterDeviceForPushNotifications(): KusResult<Boolean> {
        return pubnubService.deregisterDeviceForPushNotifications()
    }
}
