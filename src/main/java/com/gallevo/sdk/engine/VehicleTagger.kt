/*
 * Tags trips with the id of an associated vehicle whose Bluetooth address matches a connected
 * device. The connected vehicle id lives in shared preferences. start and associateVehicle request
 * connected devices from BluetoothUtil and, in the callback, store the first match. getTags reads
 * the id back into a tag, and stop and dissociateVehicle clear it. updateConnectedVehicleId is the
 * common write path.
 */
package com.gallevo.sdk.engine

import android.content.Context
import com.gallevo.sdk.GallevoVehicleInfo
import com.gallevo.sdk.data.TagInfo
import com.gallevo.sdk.utilities.BluetoothUtil
import com.gallevo.sdk.utilities.SdkLogger

/**
 * Tag trips based on vehicle paired with the phone.
 */
internal class VehicleTagger(private val context: Context) : TagProvider {

    private val sharedPreferences = GallevoSharedPreferences.getInstance(context)

    override fun start() {
        SdkLogger.debug("VehicleTagging", "startTagging", "Started vehicle tagging")

        // Bluetooth is only queried when no id is stored yet and at least one vehicle is
        // associated, so an existing id is kept.
        if (sharedPreferences.getConnectedVehicleId() == null &&
            sharedPreferences.getVehicleInfoList().isNotEmpty()) {
            BluetoothUtil.requestConnectedDevices(context) { bluetoothDeviceList ->
                val vehicleInfoList = sharedPreferences.getVehicleInfoList()
                // The first connected device that belongs to an associated vehicle wins
                var connectedVehicleInfo: GallevoVehicleInfo? = null
                // Device order decides the winner. For devices [A, B] that both match, A's vehicle
                // is stored. A device matching several entries takes the first entry in the stored
                // list.
                for (device in bluetoothDeviceList) {
                    connectedVehicleInfo = vehicleInfoList.firstOrNull {
                        device.address == it.bluetoothAddress
                    }
                    if (connectedVehicleInfo != null) {
                        break
                    }
                }
                // No match leaves the stored id unchanged.
                connectedVehicleInfo?.let { gallevoVehicleInfo ->
                    SdkLogger.debug("VehicleTagging\$updateVehicleIdIfAlreadyConnected\$1", "invoke",
                        "Currently connected to %s: %s",
                        gallevoVehicleInfo.vehicleId,
                        gallevoVehicleInfo.bluetoothAddress
                    )
                    updateConnectedVehicleId(gallevoVehicleInfo.vehicleId)
                }
            }
        }
    }

    override fun stop() {
        SdkLogger.debug("VehicleTagging", "stopTagging", "Stopped vehicle tagging")
        // Clearing here means the next start begins with no stored id, so it queries Bluetooth
        // again.
        updateConnectedVehicleId(null)
    }

    /**
     * Returns an empty list, or one tag keyed "com.gallevo.sdk.vehicleId" holding the stored id.
     */
    override fun getTags(): List<TagInfo> {
        val tagInfoList = mutableListOf<TagInfo>()

        val sdkPreference = GallevoSharedPreferences.getInstance(context)
        val connectedVehicleId = sdkPreference.getConnectedVehicleId()
        if (connectedVehicleId != null) {
            SdkLogger.debug(
                "VehicleTagging",
                "getTagsForDrive",
                "Vehicle tag for drive: $connectedVehicleId"
            )
            tagInfoList.add(
                TagInfo(
                    "com.gallevo.sdk.vehicleId",
                    connectedVehicleId
                )
            )
        } else {
            SdkLogger.debug(
                "VehicleTagging", "getTagsForDrive", "Was not connected to any associated vehicles"
            )
        }

        return tagInfoList
    }

    /**
     * Vehicle associated while trip is in progress
     */
    fun associateVehicle(gallevoVehicleInfo: GallevoVehicleInfo) {
        SdkLogger.debug(
            "VehicleTagging", "associateVehicle",
            "Vehicle associated while trip in progress, %s", gallevoVehicleInfo.vehicleId
        )
        // The match runs against the stored vehicle list. Unlike start, it runs even when an id is
        // already stored, and a match overwrites that id.
        BluetoothUtil.requestConnectedDevices(context) { bluetoothDeviceList ->
            val vehicleInfoList = sharedPreferences.getVehicleInfoList()
            // The first connected device that belongs to an associated vehicle wins
            var connectedVehicleInfo: GallevoVehicleInfo? = null
            for (device in bluetoothDeviceList) {
                connectedVehicleInfo = vehicleInfoList.firstOrNull {
                    device.address == it.bluetoothAddress
                }
                if (connectedVehicleInfo != null) {
                    break
                }
            }
            connectedVehicleInfo?.let { vehicleInfo ->
                SdkLogger.debug(
                    "VehicleTagging\$updateVehicleIdIfAlreadyConnected\$1", "invoke",
                    "Currently connected to %s: %s",
                    vehicleInfo.vehicleId,
                    vehicleInfo.bluetoothAddress
                )
                updateConnectedVehicleId(vehicleInfo.vehicleId)
            }
        }
    }

    fun dissociateVehicle(vehicleId: String) {
        // The stored id is cleared only when the dissociated id equals it. Otherwise only a log
        // line is written. This path writes preferences directly rather than through
        // updateConnectedVehicleId.
        if (vehicleId == sharedPreferences.getConnectedVehicleId()) {
            SdkLogger.debug(
                "VehicleTagging", "dissociateVehicle",
                "Dissociated a connected vehicle while trip in progress"
            )
            sharedPreferences.setConnectedVehicleId(null)
        } else {
            SdkLogger.debug(
                "VehicleTagging", "dissociateVehicle",
                "Dissociated a vehicle while trip in progress"
            )
        }
    }

    fun updateConnectedVehicleId(vehicleId: String?) {
        SdkLogger.debug(
            "VehicleTagging", "updateConnectedVehicleId",
            "Updated connected vehicleId to $vehicleId"
        )
        // A null value clears the id, which makes getTags return an empty list.
        sharedPreferences.setConnectedVehicleId(vehicleId)
    }
}
