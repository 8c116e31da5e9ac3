/*
 * Builds the list of event detectors to run from the SDK config, picking the motorcycle or car
 * detector list by the stored vehicle type. A configured entry is kept if its id passes the native
 * check or appears in EventUtils.supportedEventNames. For each event type that had production
 * entries but none of them supported, a default detector id is asked of the native library and
 * appended. An empty list comes back when any config level is missing or the chosen list is empty;
 * otherwise configured entries come first in input order, then defaults in hash-set order.
 */
package com.gallevo.sdk.engine;

import android.content.Context;

import com.gallevo.sdk.cdetectorlib.EventType;
import com.gallevo.sdk.cdetectorlib.SdkHelpers;
import com.gallevo.sdk.cdetectorlib.cdetectorlibJNI;
import com.gallevo.sdk.utilities.EventUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public final class ConfigLoader {
  public static List<EnabledEventDetector> getEventDetectors(Context context, SdkConfig sdkConfig) {
    if (sdkConfig == null) {
      return Collections.emptyList();
    }
    EventDetectionSdkConfig eventDetectionConfig = sdkConfig.eventDetection;
    if (eventDetectionConfig == null) {
      return Collections.emptyList();
    }
    V4Config v4Config = eventDetectionConfig.v4Config;
    if (v4Config == null) {
      return Collections.emptyList();
    }

    String[] supportedEvents = EventUtils.supportedEventNames;
    VehicleType currentVehicleType =
        GallevoSharedPreferences.getInstance(context).getCurrentVehicleType();

    // A missing or Unknown vehicle type is treated as Car, both for choosing the list below and
    // for the native vehicle type used for defaults.
    if (currentVehicleType == null || currentVehicleType == VehicleType.Unknown) {
      currentVehicleType = VehicleType.Car;
    }

    List<EnabledEventDetector> enabledEventDetectors = null;
    // A motorcycle gets the motorcycle list only when the feature check passes; otherwise it falls
    // back to the car list.
    if (currentVehicleType == VehicleType.Motorcycle && SdkHelpers.isMotorcycleFeatureEnabled(sdkConfig)) {
      enabledEventDetectors = v4Config.motorcycleEventDetectors;
    } else {
      enabledEventDetectors = v4Config.carEventDetectors;
    }


    if (enabledEventDetectors == null || enabledEventDetectors.isEmpty()) {
      return Collections.emptyList();
    }

    // These sets record, per event type, whether some production entry was accepted or rejected;
    // together they decide which types need a default.
    HashSet<DriveEventType> eventDetectorProdConfigEnabledList = new HashSet<>();
    HashSet<DriveEventType> eventDetectorProdConfigDisabledList = new HashSet<>();
    List <EnabledEventDetector> enabledEventDetectorsList = new ArrayList<>();
    for (EnabledEventDetector eventDetectorConfig : enabledEventDetectors) {

      String eventDetectorName = eventDetectorConfig.eventDetectorId;
      DriveEventType driveEventType = eventDetectorConfig.eventType;

      // Entries with any null field are dropped, and once a production entry of a type is
      // accepted, later production entries of that type are skipped; non-production entries are
      // never deduplicated this way.
      if (driveEventType == null ||
              (Boolean.TRUE.equals(eventDetectorConfig.isProd) && eventDetectorProdConfigEnabledList.contains(driveEventType)) ||
      (eventDetectorConfig.eventDetectorId == null || eventDetectorConfig.eventType == null || eventDetectorConfig.isProd == null)) {
        continue;
      }
      // The native check runs first; only when it says no is the id matched against
      // EventUtils.supportedEventNames.
      boolean isSupported = cdetectorlibJNI.s000ad23(eventDetectorName);
      if (!isSupported) {
        isSupported = false;
        for (String supportedEvent : supportedEvents) {
          if (supportedEvent.equals(eventDetectorName)) {
            isSupported = true;
            break;
          }
        }
      }

      if (isSupported) {
        if (Boolean.TRUE.equals(eventDetectorConfig.isProd)) {
          eventDetectorProdConfigEnabledList.add(driveEventType);
        }
        enabledEventDetectorsList.add(eventDetectorConfig);
      } else {
        if (Boolean.TRUE.equals(eventDetectorConfig.isProd)) {
          eventDetectorProdConfigDisabledList.add(driveEventType);
        }
      }
    }

    // for events that were not enabled via given config, we insert defaults.
    eventDetectorProdConfigDisabledList.removeAll(eventDetectorProdConfigEnabledList);
    // Example: a production entry of type T with an unsupported id puts T in the disabled set; if
    // a later production entry of T is supported, T is also in the enabled set and removeAll drops
    // it, so no default is added for T.
    for (DriveEventType eventType : eventDetectorProdConfigDisabledList) {
      RuntimeException exp = new RuntimeException("Getting default detector for event type: " + eventType.name());
      EventType eventType1 = EventUtils.toCEventType(eventType);
      String name = null;
      if (eventType1 != null) {
        // Ordinal 2 selects the native MOTORCYCLE type; every other ordinal maps to CAR.
        com.gallevo.sdk.cdetectorlib.VehicleType vehicleType =
                currentVehicleType.ordinal() != 2 ?
                        com.gallevo.sdk.cdetectorlib.VehicleType.CAR :
                        com.gallevo.sdk.cdetectorlib.VehicleType.MOTORCYCLE;
        name = cdetectorlibJNI.sa65689f__SWIG_0(vehicleType.getValue(), eventType1.getValue());
      }
      // When there is no native event type or the native name is empty, only PhoneTap on a
      // non-motorcycle gets the fixed id sdk_phone_tap_v1; every other type gets no default.
      if (eventType1 == null || name.isEmpty()) {
        if(currentVehicleType == VehicleType.Motorcycle || eventType != DriveEventType.PhoneTap) {
          name = null;
        } else {
          name = "sdk_phone_tap_v1";
        }
      }
      if (name != null && !name.isEmpty()) {
        // Defaults are marked production and carry an empty config string.
        EnabledEventDetector eventDetector = new EnabledEventDetector.EnabledEventDetectorBuilder()
                .setEventDetectorId(name)
                .setEventType(eventType)
                .setIsProd(true)
                .setConfig("")
                .build();
        enabledEventDetectorsList.add(eventDetector);
      }
    }
    return enabledEventDetectorsList;
  }
}
