package com.gallevo.sdk.utilities

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile

/**
 * Profiles outside the four mapped types still deliver their devices; only the logged name becomes
 * "null".
 */
private const val TAG = "BluetoothProfileProxy"

/**
 * ServiceListener that is present within [BluetoothProfile] callback methods.
 * @param onComplete callback method to be called when call is fetched from android Bluetooth Service.
 */
internal class ProfileServiceListener(
    onComplete: (List<BluetoothDevice>) -> Unit
) : BluetoothProfile.ServiceListener {

    private val callback = onComplete

    /**
     * Callback method invoked on connecting to the profile service.
     * @param profile type of bluetooth profile we are connected to
     * @param proxy profile proxy object to be used to fetch connected devices
     */
    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
        val type = when (profile) {
            BluetoothProfile.HEADSET -> BluetoothProfileType.HEADSET
            BluetoothProfile.A2DP -> BluetoothProfileType.A2DP
            BluetoothProfile.GATT -> BluetoothProfileType.GATT
            BluetoothProfile.GATT_SERVER -> BluetoothProfileType.GATT_SERVER
            else -> null
        }
        SdkLogger.debug(TAG, "onServiceConnected", "Connected for profile: ${type?.name}")
        proxy.apply {
            // connectedDevices is read once, so the logged devices and the list passed to the
            // callback are the same snapshot.
            val connectedDeviceList: List<BluetoothDevice> = connectedDevices
            for (device in connectedDeviceList) {
                SdkLogger.debug(TAG, "onServiceConnected", "%s: %s", device.name, device.address)
            }
            // Called once per profile connection, even when no device is connected, in which case
            // the list is empty.
            callback(connectedDeviceList)
        }
        // close the profile proxy once the connected devices have been read
        BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy)
    }

    /**
     * Callback method when we disconnect from the profile service.
     * @param profile type of profile we disconnected from
     */
    override fun onServiceDisconnected(profile: Int) {
        val type = when (profile) {
            BluetoothProfile.HEADSET -> BluetoothProfileType.HEADSET
            BluetoothProfile.A2DP -> BluetoothProfileType.A2DP
            BluetoothProfile.GATT -> BluetoothProfileType.GATT
            BluetoothProfile.GATT_SERVER -> BluetoothProfileType.GATT_SERVER
            else -> null
        }
        SdkLogger.debug(TAG, "onServiceDisconnected", "Disconnected for profile: ${type?.name}")
    }

}
