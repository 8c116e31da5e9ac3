/*
 * Declares suspending lookups for chat settings, chat availability and a business schedule by id,
 * each returning a KusResult, plus a non-suspending clear().
 */
package com.dranebex.core.repository

import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.KusSchedule

internal interface KusChatSettingRepository {

    suspend fun isChatAvailable(): KusResult<KusChatAvailability>

    suspend fun getChatSettings(): KusResult<KusChatSetting>

    suspend fun fetchBusinessSchedule(scheduleId: String): KusResult<KusSchedule>

    fun clear()
}
