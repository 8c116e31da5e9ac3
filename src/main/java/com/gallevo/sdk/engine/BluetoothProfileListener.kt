/*
 * Handles a Bluetooth profile proxy becoming available. It reads the devices currently in the
 * connected state, logs each name and address, posts a task that records them through
 * BluetoothDeviceManager with the configured delay, and then closes the proxy.
 */
package com.gallevo.sdk.engine

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.gallevo.sdk.utilities.SdkLogger

internal class BluetoothProfileListener(
    private val context: Context,
    private val delayMillis: Long
) : BluetoothProfile.ServiceListener {

    companion object {
        private val connectedProfileStates = intArrayOf(BluetoothProfile.STATE_CONNECTED)
    }

    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
        SdkLogger.debug(
            "BluetoothProfileListener",
            "onServiceConnected",
            "Connected for bluetooth profile: $profile"
        )

        val connectedDevices = proxy.getDevicesMatchingConnectionStates(connectedProfileStates)
        connectedDevices.forEach { device: BluetoothDevice ->
            SdkLogger.debug(
                "BluetoothProfileListener",
                "onServiceConnected",
                "%s: %s",
                device.name,
                device.address
            )
        }

        // Recording runs later on TaskRunner with the device list already fetched, so closing the
        // proxy on the next line does not take that list away.
        TaskRunner.post(context, Runnable {
            BluetoothDeviceManager.recordConnectedDevices(connectedDevices,
                context,
                delayMillis)
        })
        BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy)
    }

    override fun onServiceDisconnected(profile: Int) {
        // Unused.
    }

}
