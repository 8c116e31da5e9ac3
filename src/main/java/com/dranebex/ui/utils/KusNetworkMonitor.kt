/*
 * The contract for connectivity state, which view models map and combine into their offline and
 * reconnect values.
 */
package com.dranebex.ui.utils

import androidx.lifecycle.LiveData

/**
 * Whether the device has a network, for the offline banners and the refetch on reconnecting.
 */
interface KusNetworkMonitor {
    fun observeNetworkState(): LiveData<Boolean>

    /** True when the network comes back after it was seen lost. */
    fun shouldReconnect(currentlyConnected: Boolean): Boolean
}
