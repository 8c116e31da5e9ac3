/*
 * Pairs each destination with a navigation graph resource and a view id resource, so one enum
 * value gives both.
 */
package com.dranebex.ui.model

import com.dranebex.ui.R

enum class KusDestination(val navigationId: Int, val bottomViewId: Int) {
    CHAT(R.navigation.kus_chat_navigation, R.id.kus_chat_navigation),
    KB(R.navigation.kus_kb_navigation, R.id.kus_kb_navigation),
    DISABLED(R.navigation.kus_chat_disabled_navigation, R.id.kus_chat_disabled_navigation)
}
