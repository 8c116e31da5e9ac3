/*
 * detect() probes the SensorManager for default sensors and the PackageManager for the GPS
 * feature. It records one entry per sensor: a map with a boolean "available" and, for the
 * accelerometer, a formatted "maxRange". The isXxxAvailable getters read those entries, and toJson
 * nests them under "sensors". Those getters need an instance filled by detect(). On a bare new
 * DeviceInfo() the outer lookup returns null and the getter throws NullPointerException.
 */
package com.gallevo.sdk.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.gallevo.sdk.utilities.SdkLogger;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains available sensor information for the device.
 *
 * Use detect() to get the device info.
 */
public class DeviceInfo {

    /**
     * The outer key is the sensor name, for example "gps". The inner map always has "available"
     * and may also hold metadata keys.
     */
    private Map<String, Map<String, Object>> sensorAvailability;

    public DeviceInfo() {
        sensorAvailability = new HashMap<>();
    }

    public boolean isGpsAvailable() {
        return isAvailable("gps");
    }

    public boolean isAccelerometerAvailable() {
        return isAvailable("accelerometer");
    }

    public boolean isGravityAvailable() {
        return isAvailable("gravity");
    }

    public boolean isGyroscopeAvailable() {
        return isAvailable("gyroscope");
    }

    public boolean isMagnetometerAvailable() {
        return isAvailable("magnetometer");
    }

    public boolean isProximityAvailable() {
        return isAvailable("proximity");
    }

    private boolean isAvailable(String sensor) {
        // The stored Boolean is unboxed here, so a missing "available" key would also throw.
        return (boolean) sensorAvailability.get(sensor).get("available");
    }

    /**
     * Detect Device sensor information and returns DeviceInfo object.
     */
    public static DeviceInfo detect(Context appContext) {
        DeviceInfo deviceInfo = new DeviceInfo();
        SensorManager sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);

        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            double maxRange = accelerometer.getMaximumRange();
            Map<String, String> metaData = new HashMap<>();
            // US symbols keep a dot as the decimal separator in every locale, and at most four
            // fraction digits are kept: 39.22661 becomes "39.2266" and 20.0 becomes "20". The
            // value is stored as a string, not a number.
            metaData.put("maxRange", new DecimalFormat("#.####", new DecimalFormatSymbols(Locale.US)).format(maxRange));

            deviceInfo.putSensor("accelerometer", true, metaData);
        } else {
            deviceInfo.putSensor("accelerometer", false, null);
        }

        boolean isMagnetometerAvailable = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;
        deviceInfo.putSensor("magnetometer", isMagnetometerAvailable, null);

        boolean isGravityAvailable = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY) != null;
        deviceInfo.putSensor("gravity", isGravityAvailable, null);

        boolean isGyroAvailable = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
        deviceInfo.putSensor("gyroscope", isGyroAvailable, null);

        boolean isProximityAvailable = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null;
        deviceInfo.putSensor("proximity", isProximityAvailable, null);

        // GPS is judged by a declared system feature rather than by a SensorManager sensor.
        boolean hasGpsFeature = appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
        deviceInfo.putSensor("gps", hasGpsFeature, null);

        return deviceInfo;
    }

    /**
     * Calling this again for the same name replaces the earlier entry. Metadata keys are merged
     * into the same map as "available".
     */
    private void putSensor(String sensorName, boolean isAvailable, Map<String, String> metaData) {
        Map<String, Object> sensorMap = new HashMap<>();
        sensorMap.put("available", isAvailable);
        if (metaData != null) {
            sensorMap.putAll(metaData);
        }
        sensorAvailability.put(sensorName, sensorMap);
    }

    /**
     * Produces text such as
     * {"sensors":{"gps":{"available":true},"accelerometer":{"available":true,"maxRange":"19.6133"}}}.
     * Key order follows HashMap iteration and is not fixed. If a JSONException occurs, it is
     * logged and "{}" is returned.
     */
    public String toJson() {
        JSONObject deviceInfo = new JSONObject();
        try {
            JSONObject sensorsMap = new JSONObject();
            for (String sensor : sensorAvailability.keySet()) {
                JSONObject currentSensorMap = new JSONObject();
                for (String key : sensorAvailability.get(sensor).keySet()) {
                    currentSensorMap.put(key, sensorAvailability.get(sensor).get(key));
                }
                sensorsMap.put(sensor, currentSensorMap);
            }
            deviceInfo.put("sensors", sensorsMap);
            return deviceInfo.toString();
        } catch (JSONException e) {
            SdkLogger.debug("DeviceInfo", "toJson",
                    "Building device info failed with exception: " + e.getMessage());
        }
        return "{}";
    }

    /**
     * The hash comes from the sensor map, but equals is not overridden, so equality stays object
     * identity.
     */
    @Override
    public int hashCode() {
        return this.sensorAvailability.hashCode();
    }
}
