/*
 * Event saying whether a chat ended, which defaults to true.
 */
package com.dranebex.ui.model

data class KusUIChatEndedEvent(val isChatEnded: Boolean = true)
