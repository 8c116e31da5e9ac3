/*
 * Wraps the network monitor's reconnect decision in an event, treating the input as the current
 * connection state; a null or non-Boolean input throws on the cast.
 */
package com.dranebex.ui.ui.chat

import androidx.arch.core.util.Function
import com.dranebex.ui.model.KusEvent
import com.dranebex.ui.utils.KusNetworkMonitor

class ReconnectEventMapper(private val networkMonitor: KusNetworkMonitor) :
    Function<Any?, KusEvent<Boolean>> {

    override fun apply(reconnect: Any?): KusEvent<Boolean> {
        return KusEvent(
            networkMonitor.shouldReconnect(currentlyConnected = reconnect as Boolean)
        )
    }
}
