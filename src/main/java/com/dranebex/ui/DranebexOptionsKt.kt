/*
 * Builds core options from the UI options by copying each non-null field into a core builder. Null
 * fields keep the core builder's defaults, and shouldHideNewConversationButton is not copied.
 */
package com.dranebex.ui

import com.dranebex.core.DranebexCoreOptions

/**
 * Creates a DranebexCoreOptions based on a UI DranebexOptions.
 */
internal fun DranebexOptions.toDranebexCoreOptions(): DranebexCoreOptions {
  return DranebexCoreOptions.Builder().apply {
    logLevel?.let { setLogLevel(it) }
    businessScheduleId?.let { setBusinessScheduleId(it) }
    knowledgeBaseId?.let { setKnowledgeBaseId(it) }
    hostDomain?.let { setHostDomain(it) }
    chatAssistantId?.let { setChatAssistantId(it) }
    brandId?.let { setBrandId(it) }
    userLocale?.let { setUserLocale(it) }
  }.build()
}
