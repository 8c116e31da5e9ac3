/*
 * Keeps chat settings and the business schedule in memory and fetches each from KusPublicChatApi
 * on the IO dispatcher when it is not yet held. Only successful results are stored, so a failed
 * call returns KusResult.Error and the next call retries. isChatAvailable combines both lookups,
 * and clear() empties both so later calls go back to the server.
 */
package com.dranebex.core.repository

import com.dranebex.core.DranebexCore
import com.dranebex.core.exception.KusApplicationException
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.KusSchedule
import com.dranebex.core.network.api.KusPublicChatApi
import com.dranebex.core.utils.log.KusLog
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Both cache parameters default to null, meaning not fetched yet; passing a value seeds that cache
 * so no request is made for it.
 */
internal class KusChatSettingRepositoryImpl(
    private val service: KusPublicChatApi,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private var chatSettings: KusResult<KusChatSetting>? = null,
    private var businessSchedule: KusResult<KusSchedule>? = null
) : KusChatSettingRepository {

    override suspend fun isChatAvailable(): KusResult<KusChatAvailability> {
        return withContext(ioDispatcher) {
            val chatSettings = fetchChatSettings()
            val businessSchedule = getOrFetchBusinessSchedule()

            // Only a settings failure produces Error; when the schedule fetch fails, availability
            // is still computed with its dataOrNull.
            when (chatSettings) {
                is KusResult.Success -> {
                    KusResult.Success(
                        chatSettings.data.isChatAvailable(businessSchedule.dataOrNull)
                    )
                }

                else -> {
                    KusResult.Error(KusApplicationException("Error fetching chat settings for isChatAvailable"))
                }
            }
        }
    }

    override suspend fun getChatSettings(): KusResult<KusChatSetting> {
        // A cached value returns without switching dispatcher; otherwise fetchChatSettings checks
        // the cache again inside withContext.
        if (chatSettings != null) {
            return chatSettings!!
        }

        val settings = fetchChatSettings()
        return settings
    }

    suspend fun fetchChatSettings(): KusResult<KusChatSetting> {
        return withContext(ioDispatcher) {
            if (this@KusChatSettingRepositoryImpl.chatSettings != null) {
                return@withContext this@KusChatSettingRepositoryImpl.chatSettings!!
            }

            try {
                KusLog.kusLogDebug("Fetching Chat settings from server")
                // A brand id in the global options selects the brand-specific endpoint; with no
                // options or no brand id, the general endpoint is used.
                val brandId = DranebexCore.dranebexOptions?.brandId
                val response = if (brandId != null) {
                    service.getChatSettingsForBrandId(brandId)
                } else {
                    service.getChatSettings()
                }

                // Stored before returning so later calls reuse this result instead of requesting
                // again.
                chatSettings = KusResult.Success(response)

                val data = chatSettings!!
                data
            } catch (e: Exception) {
                KusLog.kusLogError("Error while fetching Chat Settings from server", e)
                KusResult.Error(e)
            }
        }
    }

    suspend fun getOrFetchBusinessSchedule(): KusResult<KusSchedule> {
        if (businessSchedule != null) {
            return businessSchedule!!
        }

        // Falls back to the literal id "default" when the options or their businessScheduleId are
        // null.
        val alwaysOpen = DranebexCore.dranebexOptions?.businessScheduleId ?: "default"
        return fetchBusinessSchedule(alwaysOpen)
    }

    /**
     * Always calls the server, ignoring the cache, and on success replaces the cached schedule, so
     * a different id changes what getOrFetchBusinessSchedule returns afterwards.
     */
    override suspend fun fetchBusinessSchedule(
        scheduleId: String
    ): KusResult<KusSchedule> {
        return withContext(ioDispatcher) {
            try {
                KusLog.kusLogDebug("Fetching Business Schedule from server with id $scheduleId")

                val response = service.getScheduleWithHoliday(scheduleId)
                businessSchedule = KusResult.Success(response)

                businessSchedule!!
            } catch (e: Exception) {
                KusLog.kusLogError("Error while fetching Business Schedule from server", e)
                KusResult.Error(e)
            }
        }
    }

    override fun clear() {
        businessSchedule = null
        chatSettings = null
    }
}
