/*
 * Reports device connectivity as LiveData by registering one callback for a default network
 * request. The value starts as true before any callback fires, and each available or lost network
 * posts true or false. shouldReconnect keeps its own last-seen value between calls, apart from the
 * LiveData.
 */
package com.dranebex.ui.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dranebex.core.utils.log.KusLog

internal class KusNetworkMonitorImpl(context: Context) : KusNetworkMonitor {
    private val isConnected: MutableLiveData<Boolean>
    private var oldNetworkValue: Boolean? = null

    init {
        isConnected = MutableLiveData(true)
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .registerNetworkCallback(
                NetworkRequest.Builder().build(),
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        super.onAvailable(network)
                        KusLog.kusLogDebug("Network available")
                        // Network callbacks arrive off the main thread, so postValue queues the
                        // update rather than setting it directly.
                        isConnected.postValue(true)
                    }

                    override fun onLost(network: Network) {
                        super.onLost(network)
                        KusLog.kusLogDebug("Network unavailable")
                        isConnected.postValue(false)
                    }
                }
            )
    }

    override fun observeNetworkState(): LiveData<Boolean> {
        return isConnected
    }

    // True only on a transition from a previously seen disconnected state to connected
    override fun shouldReconnect(currentlyConnected: Boolean): Boolean {
        // Comparing with false makes the first call, with nothing seen yet, return false: inputs
        // true, false, true give false, false, true.
        val shouldBeReconnecting = (false == oldNetworkValue) && currentlyConnected
        oldNetworkValue = currentlyConnected

        return shouldBeReconnecting
    }
}
