package com.gallevo.sdk.utilities

import android.bluetooth.BluetoothProfile

/**
 * Enum class to define bluetooth profile types with their type codes.
 */
internal enum class BluetoothProfileType(private val code: Int) {
    /**
     * Codes are Android's BluetoothProfile constants and are passed unchanged to getProfileProxy
     * through getCode.
     */
    A2DP(BluetoothProfile.A2DP),
    HEADSET(BluetoothProfile.HEADSET),
    GATT(BluetoothProfile.GATT),
    GATT_SERVER(BluetoothProfile.GATT_SERVER);

    /**
     * fetches type code of the bluetooth profile, defined internally by Android.
     * @returns type code of the bluetooth profile
     */
    fun getCode() = code

    companion object
}
