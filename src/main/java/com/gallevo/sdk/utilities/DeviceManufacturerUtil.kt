/*
 * Identifies the device maker from Build fields by case-insensitive name checks, and reads a
 * version string from a system property through reflection, returning null on any failure.
 */
package com.gallevo.sdk.utilities

import android.os.Build

object DeviceManufacturerUtil {

    @JvmStatic
    fun isHuawei(): Boolean {
        // A matching manufacturer is still rejected when the model contains the listed string.
        return Build.MANUFACTURER.equals("HUAWEI", true)
            && !Build.MODEL.contains("NEXUS 6P", true)
    }

    @JvmStatic
    fun isSamsung(): Boolean {
        return Build.MANUFACTURER.equals("SAMSUNG", true)
    }

    @JvmStatic
    fun isOnePlus(): Boolean {
        return Build.MANUFACTURER.equals("ONEPLUS", true)
    }

    /**
     * Get EMUI version for Huawei devices
     *
     * @return null for other devices or on failure, otherwise the EMUI version
     */
    @JvmStatic
    fun getEmuiVersion(): String? {
        try {
            // Reached by reflection; any failure falls to the catch and returns null.
            val c = Class.forName("android.os.SystemProperties")
            val get = c.getMethod("get", String::class.java)
            val emui = get.invoke(c, "ro.build.version.emui") as String
            if (emui.startsWith("EmotionUI_")) {
                // Index 10 is the prefix length, so "EmotionUI_9.1" yields "9.1".
                return emui.substring(10, emui.length)
            }
        } catch (e: Exception) {
            SdkLogger.debug("DeviceManufacturerUtil", "getEMUIVersion", "Failed to fetch EMUI ${e.message}")
        }
        return null
    }
}
