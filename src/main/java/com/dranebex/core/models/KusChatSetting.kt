/*
 * Holds the chat widget settings that Moshi decodes from JSON, and derives from them the wait
 * message to show, chat availability against a business schedule, push support, and assistant and
 * brand ids that DranebexCore options can override.
 */
package com.dranebex.core.models

import com.dranebex.core.DranebexCore
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusChatSetting(
        var id: String?,
        val widgetType: KusWidgetType,
        val teamName: String,
        val teamIconUrl: String?,
        val greeting: String?,
        @Json(name = "activeForm") val activeFormId: String?,
        val activeAssistant: String?,
        val enabled: Boolean,
        var kbId: String?,
        var brandId: String?,
        @Json(name = "offhoursDisplay") val availability: KusChatAvailability = KusChatAvailability.KUS_OFFLINE,
        @Json(name = "offhoursImageUrl") val offHoursImageUrl: String?,
        @Json(name = "offhoursMessage") val offHoursMessage: String?,
        val volumeControl: KusVolumeControlSetting?,
        @Json(name = "waitMessage") val defaultWaitMessage: String?,
        val closableChat: Boolean,
        val singleSessionChat: Boolean,
        val noHistory: Boolean,
        val showBrandingIdentifier: Boolean,
        val showTypingIndicatorCustomerWeb: Boolean,
        val showTypingIndicatorWeb: Boolean,
        val sharedPubNubKeySet: PubNubKeySet,
        val orgPubNubKeysets: List<PubNubKeySet>?,
        var rawJson: Any?
) {

    /**
     * A custom wait message from volume control wins and falls back to defaultWaitMessage when
     * either volumeControl or its message is null.
     */
    val waitMessage: String? get() = volumeControl?.customWaitMessage ?: defaultWaitMessage

    fun isChatAvailable(businessSchedule: KusSchedule?): KusChatAvailability {
        if (!enabled) return KusChatAvailability.KUS_DISABLED

        // When availability is not online and a schedule is given, business hours decide:
        // KUS_OFFLINE outside hours stays KUS_OFFLINE. A null schedule falls through to
        // KUS_ONLINE.
        if (availability != KusChatAvailability.KUS_ONLINE) {
            businessSchedule?.let {
                return if (it.isActiveBusinessHours()) {
                    KusChatAvailability.KUS_ONLINE
                } else {
                    availability
                }
            }
        }

        return KusChatAvailability.KUS_ONLINE
    }

    /**
     * Only the org key sets count here, so sharedPubNubKeySet alone does not enable push.
     */
    fun isPushNotificationEnabled(): Boolean = !orgPubNubKeysets.isNullOrEmpty()

    /**
     * A value in DranebexCore options overrides the server setting.
     */
    fun assistantId(): String? = DranebexCore.dranebexOptions?.chatAssistantId ?: activeAssistant

    /**
     * The options value, when non-null, wins over the server brandId property.
     */
    fun brandId(): String? = DranebexCore.dranebexOptions?.brandId ?: brandId

    @JsonClass(generateAdapter = true)
    data class PubNubKeySet(
            val publishKey: String,
            val subscribeKey: String
    )
}
