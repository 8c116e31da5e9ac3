package com.dranebex.core

import java.util.Locale

/**
 * Optional settings for DranebexCore SDK
 */
class DranebexCoreOptions private constructor(
        val hostDomain: String?,
        val businessScheduleId: String?,
        val knowledgeBaseId: String?,
        val logLevel: Int?,
        val chatAssistantId: String?,
        val brandId: String?,
        val locale: Locale?
) {

    /**
     * A builder to create [DranebexCoreOptions]
     */
    data class Builder(
            private var hostDomain: String? = null,
            private var businessScheduleId: String? = null,
            private var knowledgeBaseId: String? = null,
            private var logLevel: Int? = null,
            private var chatAssistantId: String?= null,
            private var brandId: String? = null,
            private var locale: Locale? = null
    ) {
        /**
         * Specifies the endpoint url (domain) for a specific installation of Dranebex
         */
        fun setHostDomain(hostDomain: String) = apply { this.hostDomain = hostDomain }

        /**
         * This is the ID of the business schedule.
         */
        fun setBusinessScheduleId(businessScheduleId: String) = apply { this.businessScheduleId = businessScheduleId }

        /**
         * This is the knowledge base ID.
         */
        @Deprecated("KnowledgeBaseID is deprecated in favor of BrandID", ReplaceWith("setBrandId()"))
        fun setKnowledgeBaseId(knowledgeBaseId: String) = apply { this.knowledgeBaseId = knowledgeBaseId }

        /**
         * Sets the level of log levels to be used
         */
        fun setLogLevel(logLevel: Int) = apply { this.logLevel = logLevel }

        /**
         * Sets the chat assistant ID.
         */
        fun setChatAssistantId(assistantId: String) = apply { this.chatAssistantId = assistantId }

        /**
         * This is the brand ID.
         */
        fun setBrandId(brandId: String) = apply { this.brandId = brandId }

        /**
         * Sets the user preferred locale
         */
        fun setUserLocale(locale: Locale) = apply { this.locale = locale }

        /**
         * Builds [DranebexCoreOptions] from fields have been set
         */
        fun build() = DranebexCoreOptions(
                hostDomain,
                businessScheduleId,
                knowledgeBaseId,
                logLevel,
                chatAssistantId,
                brandId,
                locale
        )

    }


}
