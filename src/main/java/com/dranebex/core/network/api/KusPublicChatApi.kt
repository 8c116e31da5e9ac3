/*
 * Public chat configuration calls: chat settings for the whole org or for one brand, and a
 * schedule fetched with its holidays.
 */
package com.dranebex.core.network.api

import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusSchedule
import retrofit2.http.GET
import retrofit2.http.Path

interface KusPublicChatApi {

    @GET("/p/v2/chat/settings")
    suspend fun getChatSettings(): KusChatSetting

    @GET("/p/v2/chat/brands/{brandId}/settings")
    suspend fun getChatSettingsForBrandId(
        @Path("brandId") brandId:String
    ): KusChatSetting

    /**
     * include=holidays is fixed in the relative URL, so every schedule fetch requests holidays.
     */
    @GET("/p/v1/schedules/{scheduleId}?include=holidays")
    suspend fun getScheduleWithHoliday(
        @Path("scheduleId") scheduleId: String
    ): KusSchedule
}
