/*
 * Declares push registration: registering a device token or deregistering the device, each
 * returning KusResult<Boolean>.
 */
package com.dranebex.core.providers

import com.dranebex.core.models.KusResult

interface KusPushRegistrationProvider {

    suspend fun registerDeviceToken(deviceToken: String?): KusResult<Boolean>

    suspend fun deregisterDeviceForPushNotifications(): KusResult<Boolean>
}
