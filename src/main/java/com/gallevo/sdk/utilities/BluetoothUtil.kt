package com.gallevo.sdk.utilities

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context

internal object BluetoothUtil {

    private const val TAG = "BluetoothUtil"

    private val supportedProfiles = listOf(BluetoothProfileType.A2DP, BluetoothProfileType.HEADSET)

    const val ZERO_INT = 0

    /**
     * Provides list of bonded bluetooth devices of the device.
     * @return list of bonded bluetooth devices, or null if unavailable
     */
    @JvmStatic
    internal fun getConnectedDevices(context: Context): List<BluetoothDevice>? {
        // Without the BLUETOOTH permission this returns null, as it does for a missing or disabled
        // adapter, never an empty list.
        if (!PermissionUtils.hasPermission(context, Manifest.permission.BLUETOOTH)) {
            return null
        }
        BluetoothAdapter.getDefaultAdapter()?.apply {
            if (isEnabled) {
                val devices = BluetoothAdapter
                    .getDefaultAdapter()
                    .getBondedDevices()
                return devices?.toList()
            }
        }
        return null
    }

    /**
     * Fetches connected bluetooth devices
     * @param context context used to fetch the connected devices
     * @param onComplete callback to be executed on successfully fetching list of connected devices
     */
    @JvmStatic
    internal fun requestConnectedDevices(
        context: Context,
        onComplete: (devices: List<BluetoothDevice>) -> Unit
    ) {
        // Without the permission onComplete is never invoked, so callers must not wait on it.
        if (!PermissionUtils.hasPermission(context, Manifest.permission.BLUETOOTH)) {
            return
        }
        // One proxy request per supported profile, so onComplete may run once for A2DP and once
        // for HEADSET. The results arrive asynchronously, and a device on both profiles can appear
        // in both lists.
        for (type in supportedProfiles) {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            if (bluetoothAdapter == null) {
                SdkLogger.debug(TAG, "getConnectedDeviceList", "Bluetooth is not supported on this device")
                // A missing adapter skips the profile silently; the callback is not called for it.
                continue
            }
            SdkLogger.debug(TAG, "getConnectedDeviceList", "Bluetooth enabled: ${bluetoothAdapter.isEnabled}")
            SdkLogger.debug(TAG, "getConnectedDeviceList", "Fetching list of connected bluetooth devices")
            bluetoothAdapter.getProfileProxy(
                context,
                ProfileServiceListener(onComplete),
                type.getCode())
        }
    }
}
