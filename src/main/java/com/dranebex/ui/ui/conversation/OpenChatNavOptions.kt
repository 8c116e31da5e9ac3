package com.dranebex.ui.ui.conversation

import androidx.navigation.NavOptionsBuilder

/**
 * Navigates with launchSingleTop, so the destination is not re-created when already at the top of the back stack.
 */
internal object OpenChatNavOptions : (NavOptionsBuilder) -> Unit {

    /**
     * As a function value, this object can be passed wherever a NavOptionsBuilder block is
     * expected.
     */
    override fun invoke(builder: NavOptionsBuilder) {
        builder.launchSingleTop = true
    }
}
