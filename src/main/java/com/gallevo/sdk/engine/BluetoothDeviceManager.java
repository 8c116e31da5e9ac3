/*
 * Keeps two JSON maps in GallevoSharedPreferences for Bluetooth devices: one from hardware address
 * to a generated or vehicle id, and one from that id to the last time the device was seen
 * connected. refreshConnectedDevices gathers connected devices from GATT profiles directly and
 * from A2DP and HEADSET through profile proxies. recordConnectedDevices matches each address to a
 * known vehicle, and recordDeviceConnection writes both maps back. updateBeforeTripStart triggers
 * a refresh only when the V3 flag is on and no device is active, and findBluetoothDevice reverses
 * the id map to get a device back.
 */
package com.gallevo.sdk.engine;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import com.gallevo.sdk.GallevoVehicleInfo;
import com.gallevo.sdk.cdetectorlib.SdkHelpers;
import com.gallevo.sdk.utilities.BluetoothUtil;
import com.gallevo.sdk.utilities.PermissionUtils;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothDeviceManager {

  /**
   * Reverse lookup: scans the address-to-id map for the first key whose value equals deviceId and
   * asks the adapter for the device at that address. Returns null when the adapter is missing or
   * off, when no entry matches, or when the map cannot be read.
   */
  public static BluetoothDevice findBluetoothDevice(GallevoSharedPreferences sharedPreferences,
      String deviceId) {
    try {
      final JSONObject deviceIds = sharedPreferences.getGeneratedBluetoothDeviceIds();
      final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
      if (btAdapter != null && btAdapter.isEnabled()) {
        Iterator<String> keys = deviceIds.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          if (deviceIds.getString(key).equals(deviceId)) {
            return btAdapter.getRemoteDevice(key);
          }
        }
      }
    } catch (JSONException e) {
      SdkLogger.debugWithThrowable("BluetoothManager", "getBluetoothDeviceFromDeviceId", e,
          "Could not get corresponding bluetooth device for device id: " + deviceId);
    }
    return null;
  }

  public static void updateBeforeTripStart(Context context) {
    final GallevoSharedPreferences sharedPreferences =
        GallevoSharedPreferences.getInstance(context);
    if (SdkHelpers.isV3FlagEnabled(sharedPreferences.getSdkConfig())) {
      try {
        // A refresh happens only while the active-device map is empty, so devices already recorded
        // are not queried again before the trip.
        if (sharedPreferences.getActiveBluetoothDevices().length() == 0) {
          SdkLogger.debug("BluetoothManager", "updateConnectedBluetoothDevicesBeforeTripStart",
              "Fetching connected bluetooth devices");
          refreshConnectedDevices(context, SdkClock.getCurrentTime());
        }
      } catch (JSONException e) {
        SdkLogger.debugWithThrowable("BluetoothManager",
            "updateConnectedBluetoothDevicesBeforeTripStart", e,
            "Unable to fetch connected bluetooth devices");
      }
    } else {
      SdkLogger.debug("BluetoothManager", "updateConnectedBluetoothDevicesBeforeTripStart",
          "Bluetooth data collection not enabled.");
    }
  }

  public static void recordConnectedDevices(final List<BluetoothDevice> bluetoothDevices,
      final Context context, final long currentTimeInMs) {
    List<GallevoVehicleInfo> vehicleInfoList = GallevoSharedPreferences.getInstance(context)
        .getVehicleInfoList();

    // Address-to-vehicle map built from the stored vehicle info; if two vehicles share an address,
    // the later one in the list wins.
    Map<String, String> bluetoothAddressToVehicleId = new HashMap<>();
    for (GallevoVehicleInfo vehicleInfo : vehicleInfoList) {
      bluetoothAddressToVehicleId
          .put(vehicleInfo.getBluetoothAddress(), vehicleInfo.getVehicleId());
    }

    for (final BluetoothDevice bluetoothDevice : bluetoothDevices) {

      if (bluetoothDevice == null) {
        continue;
      }
      final String bluetoothAddress = bluetoothDevice.getAddress();
      // A device whose address belongs to a vehicle passes that vehicle id; any other device
      // passes null, so recordDeviceConnection generates an id. For example, vehicle "v1" at
      // address A gives A the id "v1", unless A already has a stored id.
      if (bluetoothAddressToVehicleId.containsKey(bluetoothAddress)) {
        final String vehicleId = bluetoothAddressToVehicleId.get(bluetoothAddress);
        recordDeviceConnection(context, bluetoothDevice, currentTimeInMs, vehicleId);
      } else {
        recordDeviceConnection(context, bluetoothDevice, currentTimeInMs, null);
      }
    }
  }

  private static String generateDeviceId(Context context) {
    final GallevoSharedPreferences sharedPreferences =
        GallevoSharedPreferences.getInstance(context);
    Random random = new Random();
    String deviceId = "";
    try {
      final JSONObject deviceIds = sharedPreferences.getGeneratedBluetoothDeviceIds();
      // Ids take the form "<driverId>-bt-<n>" with n in the range 0 to 99, for example "d1-bt-42".
      // The uniqueness check runs against the map's values, which are ids. When the JSON read
      // fails, the empty string is returned.
      do {
        deviceId = String.format("%1$s-bt-%2$s", sharedPreferences.getDriverId(),
            random.nextInt(100));
      } while (hasDeviceId(deviceIds, deviceId));
      SdkLogger.debug("BluetoothManager", "generateBluetoothDeviceId",
          "Generated device id for bluetooth device: " + deviceId);
    } catch (JSONException e) {
      SdkLogger.debugWithThrowable("BluetoothManager", "generateBluetoothDeviceId", e,
          "Could not generate device id for bluetooth device");
    }
    return deviceId;
  }

  /**
   * Matches deviceId against each value of the address-to-id map, since the keys are addresses and
   * the values are ids.
   */
  private static boolean hasDeviceId(JSONObject deviceIds, String deviceId) {
    Iterator<String> keys = deviceIds.keys();
    while (keys.hasNext()) {
      if (deviceId.equals(deviceIds.optString(keys.next()))) {
        return true;
      }
    }
    return false;
  }

  public static void recordDeviceConnection(Context context, BluetoothDevice bluetoothDevice,
      long currentTimeInMs, String deviceId) {
    final String bluetoothAddress = bluetoothDevice.getAddress();
    final GallevoSharedPreferences sharedPreferences =
        GallevoSharedPreferences.getInstance(context);
    try {
      final JSONObject activeDevices = sharedPreferences.getActiveBluetoothDevices();
      final JSONObject deviceIds = sharedPreferences.getGeneratedBluetoothDeviceIds();
      // An id already stored for this address always wins over the deviceId argument, so a device
      // keeps its first id even if it is later linked to a vehicle. Only when no id is stored is
      // the argument used, or a new id generated when the argument is null.
      if (deviceIds.has(bluetoothAddress)) {
        deviceId = deviceIds.getString(bluetoothAddress);
      } else {
        if (deviceId == null) {
          deviceId = generateDeviceId(context);
        }
        deviceIds.put(bluetoothAddress, deviceId);
      }
      // The active map is keyed by id, so a later connection of the same device overwrites its
      // timestamp; both maps are written back on every successful call.
      activeDevices.put(deviceId, currentTimeInMs);
      sharedPreferences.setActiveBluetoothDevices(activeDevices);
      sharedPreferences.setGeneratedBluetoothDeviceIds(deviceIds);
    } catch (JSONException e) {
      SdkLogger.debugWithThrowable("BluetoothManager",
          "updateConnectedBluetoothDeviceInfo", e,
          "Bluetooth connection update failed for " + bluetoothDevice.getName() + " at: " +
              currentTimeInMs);
    }
  }

  /**
   * Returns early without the BLUETOOTH permission, or when the adapter is missing or off.
   */
  public static void refreshConnectedDevices(Context context, long currentTimeInMs) {
    if (!PermissionUtils.hasPermission(context, Manifest.permission.BLUETOOTH)) {
      return;
    }

    final int bluetoothProfileConnectionState = BluetoothUtil.ZERO_INT;
    final int[] bluetoothConnectionStates = new int[]
        {BluetoothProfile.STATE_CONNECTED};

    final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (!(bluetoothAdapter != null && bluetoothAdapter.isEnabled())) {
      return;
    }

    // From API level M, devices connected over GATT and GATT_SERVER are read synchronously from
    // BluetoothManager and recorded with the same timestamp.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      final BluetoothManager bluetoothManager =
          (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
      final List<Integer> profileIds =
          Arrays.asList(BluetoothProfile.GATT, BluetoothProfile.GATT_SERVER);
      for (int profileId : profileIds) {
        SdkLogger.debug("BluetoothManager", "updateConnectedBluetoothDevices",
            "Connected for bluetooth profile: %d", profileId);
        final List<BluetoothDevice> bluetoothDevices =
            bluetoothManager.getDevicesMatchingConnectionStates(profileId, bluetoothConnectionStates);
        recordConnectedDevices(bluetoothDevices, context, currentTimeInMs);
      }
    }

    final List<Integer> profilesToBeChecked =
        new ArrayList<>(Arrays.asList(BluetoothProfile.A2DP, BluetoothProfile.HEADSET));
    final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    if (btAdapter != null && btAdapter.isEnabled()) {
      // getProfileProxy delivers each proxy asynchronously to this listener, which is built with
      // the same context and timestamp. A2DP and HEADSET results can therefore arrive after this
      // method returns.
      BluetoothProfile.ServiceListener profileListener =
          new BluetoothProfileListener(context, currentTimeInMs);
      for (Integer profile : profilesToBeChecked) {
        btAdapter.getProfileProxy(context, profileListener, profile);
      }
    }
  }
}
