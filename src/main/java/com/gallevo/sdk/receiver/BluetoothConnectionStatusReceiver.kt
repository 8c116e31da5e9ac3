/*
 * Links Bluetooth connect and disconnect broadcasts to stored vehicles by matching the device
 * address. When the V3 flag is on, every connect is recorded through BluetoothDeviceManager. Every
 * disconnect saves a GallevoBluetoothDevice to the DataStore and drops the device from the
 * active-device JSON in preferences. A connect to a known vehicle either starts the service and
 * records an IN_DRIVE metric with a Bluetooth reason, or, during a trip, updates the tagger's
 * vehicle id.
 */
package com.gallevo.sdk.receiver

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import com.gallevo.sdk.GallevoVehicleInfo
import com.gallevo.sdk.cdetectorlib.SdkHelpers
import com.gallevo.sdk.data.GallevoBluetoothDevice
import com.gallevo.sdk.engine.ActivityTransition
import com.gallevo.sdk.engine.BluetoothDeviceManager
import com.gallevo.sdk.engine.DataStore
import com.gallevo.sdk.engine.DetectionState
import com.gallevo.sdk.engine.SdkConfig
import com.gallevo.sdk.engine.TaskRunner
import com.gallevo.sdk.engine.TripStartReason
import com.gallevo.sdk.engine.GallevoImpl2
import com.gallevo.sdk.engine.GallevoSharedPreferences
import com.gallevo.sdk.utilities.PermissionUtils
import com.gallevo.sdk.utilities.SdkClock
import com.gallevo.sdk.utilities.SdkLogger
import org.json.JSONException
import org.json.JSONObject

/**
 * Receiver for handling Bluetooth Connect/Disconnect state change
 */
open class BluetoothConnectionStatusReceiver : BaseReceiver() {
    /**
     * Returns silently on a null intent, a missing BLUETOOTH permission, any action other than a
     * link connect or disconnect, or a missing device extra. One timestamp is taken up front, so
     * the records and logs all share it.
     */
    private fun handleConnectionChange(
        context: Context,
        intent: Intent?,
        isTripInProgress: Boolean
    ) {
        if (intent == null) {
            return
        }

        if (!PermissionUtils.hasPermission(
                context,
                Manifest.permission.BLUETOOTH
            )
        ) {
            return
        }

        val connectivityTimestampMs: Long = SdkClock.getCurrentTime()
        val action: String? = intent.action
        if (BluetoothDevice.ACTION_ACL_CONNECTED == action || BluetoothDevice.ACTION_ACL_DISCONNECTED == action) {
            // Connected only for ACTION_ACL_CONNECTED; any other action reaching here is a
            // disconnect.
            val isConnected = BluetoothDevice.ACTION_ACL_CONNECTED == intent.action
            val device: BluetoothDevice? =
                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
            val deviceAddress: String? = device?.address
            if (device != null) {
                val prefs: GallevoSharedPreferences =
                    GallevoSharedPreferences.getInstance(context)
                val sdkConfig: SdkConfig? = prefs.getSdkConfig()
                val vehicleInfoList: List<GallevoVehicleInfo> = prefs.getVehicleInfoList()

                // Stays null when the vehicle list is empty or no stored vehicle has this address.
                // That skips the vehicle branch below but not the V3 bookkeeping.
                var vehicleInfo: GallevoVehicleInfo? = null
                if (!vehicleInfoList.isEmpty()) {
                    // find associated vehicle for the device
                    val devices = listOf(device)
                    // Takes the first vehicle whose bluetoothAddress equals the device address, so
                    // the earlier list entry wins on a shared address.
                    for (bluetoothDevice in devices) {
                        vehicleInfo = vehicleInfoList.firstOrNull {
                            bluetoothDevice.address == it.bluetoothAddress
                        }
                        if (vehicleInfo != null) {
                            break
                        }
                    }
                }

                // Bookkeeping runs for any device that passed the checks above, whether or not it
                // matched a vehicle.
                if (SdkHelpers.isV3FlagEnabled(sdkConfig)) {
                    if (isConnected) {
                        // The vehicle id is null here when the device matched no vehicle.
                        BluetoothDeviceManager.recordDeviceConnection(
                            context,
                            device,
                            connectivityTimestampMs,
                            vehicleInfo?.vehicleId
                        )
                    } else {
                        val gallevoPrefs: GallevoSharedPreferences =
                            GallevoSharedPreferences.getInstance(context)
                        val dataStore: DataStore = DataStore.getInstance()
                        // The device address maps to a generated id, and that id maps to the
                        // numeric id stored while the device was active. A missing key at either
                        // step throws JSONException, which is only logged, so nothing is saved and
                        // the active map is unchanged.
                        try {
                            val efConnectedDevices: JSONObject = gallevoPrefs.getActiveBluetoothDevices()
                            val iDeviceId: String =
                                gallevoPrefs.getGeneratedBluetoothDeviceIds().getString(device.address)

                            val iEfDeviceId: Long = efConnectedDevices.getLong(iDeviceId)
                            // Both class values fall back to -1 when the device reports no
                            // Bluetooth class.
                            val btMajCls =
                                if (device.bluetoothClass != null) device.bluetoothClass.majorDeviceClass else -1
                            val btMinCls =
                                if (device.bluetoothClass != null) device.bluetoothClass.deviceClass else -1
                            val efCloseBluetoothDevice = GallevoBluetoothDevice(
                                iEfDeviceId,
                                connectivityTimestampMs,
                                iDeviceId,
                                btMajCls,
                                btMinCls
                            )
                            efCloseBluetoothDevice.timestamp = (connectivityTimestampMs)
                            dataStore.save(efCloseBluetoothDevice)

                            // The entry is removed only after the record is saved, and then the
                            // whole map is written back.
                            efConnectedDevices.remove(iDeviceId)
                            gallevoPrefs.setActiveBluetoothDevices((efConnectedDevices))
                        } catch (e: JSONException) {
                            SdkLogger.debugWithThrowable(
                                "BluetoothManager",
                                "updateDisconnectedBluetoothDeviceInfo",
                                e,
                                "Bluetooth disconnection update failed for ${device.name} at: $connectivityTimestampMs"
                            )
                        }
                    }
                }

                // Only vehicle-matched devices get past this point, and a disconnect from such a
                // vehicle is only logged.
                if (vehicleInfo != null) {
                    SdkLogger.debug(
                        "BluetoothConnectionStatusReceiver",
                        "handleIntent",
                        "%s %s: %s (%s)",
                        if (isConnected) "Connected to" else "Disconnected from",
                        vehicleInfo.vehicleId,
                        deviceAddress,
                        device.name
                    )

                    // start gallevo service and detect trip
                    val gallevo: GallevoImpl2? = GallevoImpl2.getInstance(context)
                    if (gallevo != null && isConnected) {
                        // Outside a trip, nothing is stored or started unless isRunning() is true.
                        if (!isTripInProgress) {
                            if (!gallevo.isRunning()) {
                                return
                            }

                            // update the connected vehicle id in sharedprefs
                            SdkLogger.debug(
                                "BluetoothConnectionStatusReceiver",
                                "handleIntent",
                                "Updated connected vehicle id to %s: %s",
                                device.name,
                                device.address
                            )
                            prefs.setConnectedVehicleId(vehicleInfo.vehicleId)

                            // start gallevo service
                            gallevo.startService(context, 1)

                            // detect trip
                            SdkLogger.debug(
                                "BluetoothConnectionStatusReceiver",
                                "handleIntent",
                                "Detected trip due to bluetooth connection with associated vehicle: %s",
                                device.name
                            )

                            // The metric is skipped if this second getInstance call returns null.
                            val impl2 = GallevoImpl2.getInstance(context)
                            if (impl2 != null) {
                                val activityTransition = ActivityTransition(
                                    TripStartReason.Bluetooth
                                )
                                val detectionState = DetectionState.IN_DRIVE
                                impl2.recordMetric(
                                    1,
                                    detectionState,
                                    null,
                                    activityTransition
                                )
                            }
                        } else {
                            // During a trip, only the tagger's connected vehicle id changes, and
                            // the update is skipped if any link in the chain is null.
                            gallevo.getVehicleManager()?.tripStats
                                ?.defaultTagger?.updateConnectedVehicleId(vehicleInfo.vehicleId)
                        }
                    }
                }
            }
        }
    }

    override fun handleIntent(context: Context, intent: Intent?, isTripInProgress: Boolean) {
        handleConnectionChange(context, intent, isTripInProgress)
    }

    override fun processIntent(context: Context, intent: Intent?) {
        // Runs the handler on TaskRunner with the trip flag fixed at false, so this path never
        // takes the in-trip tagger branch.
        TaskRunner.post(
            context
        ) { handleConnectionChange(context, intent, false) }
    }
}
