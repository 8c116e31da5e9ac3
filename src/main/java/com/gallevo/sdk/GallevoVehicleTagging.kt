package com.gallevo.sdk

import com.gallevo.sdk.engine.GallevoImpl2
import android.bluetooth.BluetoothDevice
import android.content.Context
import com.gallevo.sdk.engine.GallevoImpl
import com.gallevo.sdk.utilities.BluetoothUtil

/**
 * Vehicle association calls are serialized on this object, and each one first restarts SDK
 * services through GallevoImpl before doing its work.
 */
public object GallevoVehicleTagging {

    @Synchronized
    @JvmStatic
    fun associateVehicle(context: Context, vehicleInfo: GallevoVehicleInfo):
            GallevoVehicleTaggingOperationResult {
        // Services are restarted before the association so that GallevoImpl handles the call with
        // its services running.
        GallevoImpl2.restartServices(context)
        return GallevoImpl2.associateVehicle(context, vehicleInfo)
    }

    /**
     * Disassociates a vehicle to the set of paired device.
     * @param vehicleId Vehicle id of the vehicle to be disassociated.
     */
    @Synchronized
    @JvmStatic
    fun dissociateVehicle(context: Context, vehicleId: String):
            GallevoVehicleTaggingOperationResult {
        GallevoImpl2.restartServices(context)
        return GallevoImpl2.dissociateVehicle(context, vehicleId)
    }

    /**
     * Returns the id of the vehicle the given drive was associated with, or null if the drive
     * carries no vehicle id tag.
     */
    @JvmStatic
    fun getAssociatedVehicleIdForDrive(driveInfo: DriveInfo): String? {
        // Only the first tag whose key matches is used; a drive with no such tag, or a tag holding
        // a null value, yields null.
        return driveInfo.tags.firstOrNull { "com.gallevo.sdk.vehicleId" == it.key }?.value
    }

    /**
     * Returns the list of vehicles associated to Gallevo SDK.
     */
    @Synchronized
    @JvmStatic
    fun getAssociatedVehicles(context: Context): List<GallevoVehicleInfo>? {
        GallevoImpl2.restartServices(context)
        return GallevoImpl2.getAssociatedVehicles(context)
    }

    /**
     * Returns a list of all bluetooth paired devices.
     */
    @JvmStatic
    fun getBluetoothPairedDevices(context: Context): List<BluetoothDevice>? {
        // Not synchronized, unlike the association calls, so it can run while one of them is in
        // progress.
        GallevoImpl2.restartServices(context)
        return BluetoothUtil.getConnectedDevices(context)
    }
}
