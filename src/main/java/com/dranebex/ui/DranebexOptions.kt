package com.dranebex.ui

import java.util.Locale

/**
 * DranebexOptions
 * Allows the implementation of different behaviors when initializing the SDK.
 */
class DranebexOptions private constructor(
    val hostDomain: String?,
    val businessScheduleId: String?,
    val knowledgeBaseId: String?,
    val logLevel: Int?,
    val shouldHideNewConversationButton: Boolean,
    val userLocale: Locale?,
    val chatAssistantId: String?,
    val brandId: String?
) {
  /**
   * Every field defaults to null or false, so build() with no setters gives options that leave all
   * core settings unset.
   */
  data class Builder(
      private var hostDomain: String? = null,
      private var businessScheduleId: String? = null,
      private var knowledgeBaseId: String? = null,
      private var logLevel: Int? = null,
      private var shouldHideNewConversationButton: Boolean = false,
      private var userLocale: Locale? = null,
      private var chatAssistantId: String? = null,
      private var brandId: String? = null
  ) {

    /**
     * @param hostDomain allows to set up a custom host.
     * Optional config.
     */
    fun setHostDomain(hostDomain: String) = apply { this.hostDomain = hostDomain }

    /**
     * @param businessScheduleId allows to set up when the user can talk to someone
     * Optional config.
     */
    fun setBusinessScheduleId(businessScheduleId: String) = apply {
      this.businessScheduleId = businessScheduleId
    }

    /**
     * @param knowledgeBaseId allows to set up which knowledge base to display
     * Optional config.
     */
    @Deprecated(
        message = "KnowledgeBaseID is deprecated in favor of BrandID",
        replaceWith = ReplaceWith("setBrandId()")
    )
    /**
     * Still passed on to the core options whenever it is set, alongside any brand id.
     */
    fun setKnowledgeBaseId(knowledgeBaseId: String) = apply {
      this.knowledgeBaseId = knowledgeBaseId
    }

    /**
     * @param logLevel allows to control [KusLog] levels.
     */
    fun setLogLevel(logLevel: Int) = apply {
      // Uses the same scale as the logger: 0 or below prints nothing, 1 info, 2 errors, 3 PubNub,
      // 4 debug.
      this.logLevel = logLevel
    }

    /**
     * @param isHidden allows to hide new conversation button in case that we need.
     * Default value: false
     */
    fun hideNewConversationButton(isHidden: Boolean) = apply {
      // The flag is copied as-is and is not passed on by toDranebexCoreOptions.
      shouldHideNewConversationButton = isHidden
    }

    /**
     * @param [locale] allows to control the locale we want to use for the SDK.
     */
    fun setUserLocale(locale: Locale) = apply {
      this.userLocale = locale
    }

    /**
     * @param assistantId allows to set up the assistant the user will talk with if it is available.
     * Optional config. Default set to null.
     */
    fun setChatAssistantId(assistantId: String) = apply {
      chatAssistantId = assistantId
    }

    /**
     * @param brandId allows to set up which brand to display
     * Optional config.
     */
    fun setBrandId(brandId: String) = apply {
      this.brandId = brandId
    }

    /**
     * No validation or cross-checks happen here; any combination of fields, including both a
     * knowledge base id and a brand id, is accepted.
     */
    fun build() : DranebexOptions {
      return DranebexOptions(
          hostDomain = hostDomain,
          businessScheduleId = businessScheduleId,
          knowledgeBaseId = knowledgeBaseId,
          logLevel = logLevel,
          shouldHideNewConversationButton = shouldHideNewConversationButton,
          userLocale = userLocale,
          chatAssistantId = chatAssistantId,
          brandId = brandId
      )
    }
  }
}
