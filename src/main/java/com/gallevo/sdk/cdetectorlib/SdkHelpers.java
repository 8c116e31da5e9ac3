/*
 * Static helpers with no state of their own. They read SdkConfig flags and supply defaults when
 * sections are missing, decode the SDK key and config from Thrift binary, run SQLite
 * schema-migration steps, and gather data-point fields by reflection. Most config readers treat a
 * missing section or a null Boolean as off. The SQLite helpers chain together:
 * addColumnWithTextValue calls addColumnAndSetValue, which calls addColumnIfNotExists, which calls
 * columnExists.
 */
package com.gallevo.sdk.cdetectorlib;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Base64;

import com.microsoft.thrifty.ThriftException;
import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.transport.BufferTransport;
import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.data.DataPointBuilder;
import com.gallevo.sdk.engine.DetectionMode;
import com.gallevo.sdk.engine.DvpConfig;
import com.gallevo.sdk.engine.LogLevelSetting;
import com.gallevo.sdk.engine.MotionConfig;
import com.gallevo.sdk.engine.SdkConfig;
import com.gallevo.sdk.engine.SdkKey;
import com.gallevo.sdk.engine.SdkLogConfig;
import com.gallevo.sdk.engine.TaskRunner;
import com.gallevo.sdk.engine.TripDetectionConfig;
import com.gallevo.sdk.engine.GallevoImpl2;
import com.gallevo.sdk.engine.GallevoSharedPreferences;
import com.gallevo.sdk.services.GallevoWorker;
import com.gallevo.sdk.utilities.DeviceManufacturerUtil;
import com.gallevo.sdk.utilities.PermissionUtils;
import com.gallevo.sdk.utilities.SdkLogger;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class SdkHelpers {

    /**
     * Equal outcomes pass through unchanged, and SUCCESS yields to the other outcome. Any two
     * different outcomes that are both not SUCCESS become FAILURE, so SUCCESS with FAILURE gives
     * FAILURE and SUCCESS with SUCCESS gives SUCCESS.
     */
    public static GallevoWorker.WorkOutcome combineStatus(GallevoWorker.WorkOutcome first, GallevoWorker.WorkOutcome second) {
        if (first == second) return second;
        if (first == GallevoWorker.WorkOutcome.SUCCESS) return second;
        if (second == GallevoWorker.WorkOutcome.SUCCESS) return first;

        return GallevoWorker.WorkOutcome.FAILURE;
    }

    public static void addColumnWithTextValue(SQLiteDatabase db, String tableName, String columnName, String columnType, String value) {
        // Wraps the value in single quotes so it reaches the UPDATE as a SQL string literal, and
        // every existing row of the table gets that text.
        addColumnAndSetValue(db, tableName, columnName, columnType, "'" + value + "'");
    }

    /**
     * The config itself must be non-null, because its log section is read directly.
     */
    public static SdkLogConfig getLogConfig(final SdkConfig config) {
        final SdkLogConfig logConfig = config.sdkLogConfig;

        if (logConfig != null) {
            return logConfig;
        }

        // Return default log config if not set in config.
        return new SdkLogConfig.SdkLogConfigBuilder().setSaveLevel(LogLevelSetting.Debug).build();
    }

    /**
     * Copies the configured trip-start modes and drops null entries. A null config, a missing trip
     * section, or a null or empty list gives a new mutable list holding only Default. A list of
     * nothing but nulls gives an empty list instead, so [null] gives [].
     */
    public static List<DetectionMode> getModes(SdkConfig config) {
        List<DetectionMode> detectionModes;
        if (config != null && config.tripDetection != null) {
            final TripDetectionConfig tripConfig = config.tripDetection;
            final List<DetectionMode> mode = tripConfig.tripStartDetectionModeAndroidV2;
            if (mode != null && !mode.isEmpty()) {
                final ArrayList<DetectionMode> detectionModeArrayList = new ArrayList<>();
                for (DetectionMode detectionMode : tripConfig.tripStartDetectionModeAndroidV2) {
                    if (detectionMode != null) {
                        detectionModeArrayList.add(detectionMode);
                    }
                }
                detectionModes = detectionModeArrayList;
            } else {
                detectionModes = new ArrayList<>(Collections.singletonList(DetectionMode.Default));
            }
        } else {
            detectionModes = new ArrayList<>(Collections.singletonList(DetectionMode.Default));
        }

        return detectionModes;
    }

    public static boolean isFeatureGenerationEnabled(SdkConfig config) {
        if (config != null && config.tripDetection != null && config.tripDetection.dvpConfig != null) {
            DvpConfig dvpConfig = config.tripDetection.dvpConfig;
            // Boolean.TRUE.equals treats an unset (null) flag as false.
            return Boolean.TRUE.equals(dvpConfig.enableFeatureGeneration);
        }
        return false;
    }

    public static boolean isStartupFlagSet(SdkConfig config) {
        if (config == null || config.featureConfig == null) return false;

        return Boolean.TRUE.equals(config.featureConfig.startupFlag);
    }

    public static boolean isMotorcycleFeatureEnabled(SdkConfig config) {
        if (config != null && config.tripDetection != null &&
                config.tripDetection.motorcycleFeatureEnabled != null)
            return Boolean.TRUE.equals(config.tripDetection.motorcycleFeatureEnabled);
        return false;
    }

    /** Whether the server sent the V3 event-detection configuration. */
    public static boolean isV3FlagEnabled(SdkConfig config) {
        return config != null && config.eventDetection != null && config.eventDetection.v3Config != null;
    }

    public static boolean isVerboseLogging(SdkConfig config) {
        // Uses schemaVersion as the level, or 0 when the config or version is missing, so version
        // 2 gives false and version 3 gives true.
        int verbosityLevel = (config != null && config.schemaVersion != null) ? config.schemaVersion : 0;
        return verbosityLevel >= 3;
    }

    /**
     * Returns true only when the v4 accident config's sendIntermediateCallback is TRUE, and any
     * missing section gives false. Unlike most helpers here, config must not be null.
     */
    public static boolean isBatteryOptimizationOff(SdkConfig config) {
        return config.eventDetection != null &&
                config.eventDetection.v4Config != null &&
                config.eventDetection.v4Config.accidentConfig != null &&
                Boolean.TRUE.equals(config.eventDetection.v4Config.accidentConfig.sendIntermediateCallback);
    }

    /**
     * The feature-config flag is checked first. Only devices that pass the manufacturer check then
     * fall back to the motion-config flag, which is read from a default motion config when none
     * was sent.
     */
    public static boolean isTripFeatureEnabled(SdkConfig config) {
        if (config == null) {
            return false;
        }

        if (config.featureConfig != null && Boolean.TRUE.equals(config.featureConfig.tripFeatureEnabled)) {
            return true;
        }

        if (DeviceManufacturerUtil.isHuawei()) {
            return Boolean.TRUE.equals(getMotionConfig(config).tripFeatureEnabled);
        }

        return false;
    }

    public static boolean isDebugFeatureEnabled(SdkConfig config) {
        final MotionConfig motionConfig = getMotionConfig(config);
        // Needs both the manufacturer check and the motion-config flag; a missing motion config is
        // replaced by getMotionConfig's default.
        return DeviceManufacturerUtil.isHuawei() && Boolean.TRUE.equals(motionConfig.debugFeatureEnabled);
    }

    /**
     * Turns the heartbeat job frequency from minutes into seconds after narrowing it to short, so
     * 15 gives 900. Returns null when the config, heartbeat section or frequency is missing.
     */
    public static Integer getTimeoutSeconds(SdkConfig config) {
        if (config == null) return null;
        if (config.heartbeatConfig != null && config.heartbeatConfig.jobFrequencyMinutesAndroid != null) {
            return Integer.valueOf(config.heartbeatConfig.jobFrequencyMinutesAndroid.shortValue()) * 60;
        }
        return null;
    }

    public static boolean isOnWorkerThread() {
        // True when the calling thread runs TaskRunner's looper, or when its thread name starts
        // with the prefix below.
        return Looper.myLooper() == TaskRunner.getLooper()
                || Thread.currentThread().getName().startsWith("ZDExecService1");
    }

    /**
     * Base64-decodes the string, writes the bytes into an in-memory Thrift transport and reads an
     * SdkKey through the binary protocol. Bad Base64 makes the decoder throw
     * IllegalArgumentException. That error, a transport write error and a Thrift read error are
     * each logged and give null. try-with-resources closes the transport.
     */
    public static SdkKey parseSdkKey(String sdkKeyStr) {
        try (BufferTransport bufferTransport = new BufferTransport()) {
            bufferTransport.write(Base64.decode(sdkKeyStr, Base64.DEFAULT));

            BinaryProtocol protocolReader = new BinaryProtocol(bufferTransport);

            return SdkKey.ADAPTER.read(protocolReader);

        } catch (IOException e) {
            SdkLogger.debug("SdkKeyUtil", "parse",
                    "Unable to write sdkKey to transport: " + e.getMessage()
                    );
        } catch (ThriftException e) {
            SdkLogger.debug("SdkKeyUtil", "parse",
                    "Unable to read sdkKey from binary protocol: " + e.getMessage()
                    );
        } catch (IllegalArgumentException e) {
            SdkLogger.debug("SdkKeyUtil", "parse",
                    "Error decoding base64 string for sdkkey: %s", e.getMessage()
            );
        }

        return null;
    }

    /**
     * HARD_LEFT gets value 0 and HARD_RIGHT gets 1, taken from the counter in declaration order.
     */
    public enum TurnDirection {
        HARD_LEFT,
        HARD_RIGHT;

        // Each constant takes the next value of the shared counter.
        private final int ordinalValue = TurnDirectionCounter.counter++;

        private static class TurnDirectionCounter {
            private static int counter = 0;
        }

        /**
         * Takes a fast path that indexes the constant array directly when the stored value matches
         * that index, and otherwise scans linearly. So 1 returns HARD_RIGHT, while 2 or -1 fails
         * both paths and throws IllegalArgumentException.
         */
        public static TurnDirection fromValue(int value) {
            TurnDirection[] values = TurnDirection.class.getEnumConstants();
            if (values.length > value && value >= 0 && values[value].ordinalValue == value) {
                return values[value];
            }

            for (TurnDirection entry : values) {
                if (entry.ordinalValue == value) {
                    return entry;
                }
            }
            throw new IllegalArgumentException("No enum " + TurnDirection.class + " with value " + value);
        }
    }

    public static void addColumnIfNotExists(SQLiteDatabase db, String tableName,
                                            String columnName, String columnType) {
        // On a closed database it only logs and returns: no column is added and the caller sees no
        // exception.
        if (!db.isOpen()) {
            final String message = "DB is not open. Cannot execute addColumnIfNotExists for " + tableName + "," + columnName;
            SdkLogger.debug("SQLiteUtility", "addColumnIfNotExists", message);
            Exception e = new IllegalStateException(message);
            return;
        }

        // The existence check makes repeat calls harmless, since a second call for the same column
        // skips the ALTER TABLE. Table, column and type are spliced into the SQL text as given.
        if (!columnExists(db, tableName, columnName)) {
            String template = "ALTER TABLE %s ADD COLUMN %s %s;";
            db.execSQL(String.format(template, tableName, columnName, columnType));
        }
    }

    public static boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        try {
            cursor.moveToFirst();

            boolean found = false;
            while (!cursor.isAfterLast()) {
                if (columnName.equals(cursor.getString(1))) {
                    found = true;
                    break;
                }
                cursor.moveToNext();
            }
            if (found) {
                return true;
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    public static void dropTableIfExists(SQLiteDatabase db, String tableName) {
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
    }

    public static void addColumnAndSetValue(SQLiteDatabase db, String tableName, String columnName, String columnType, String value) {
        addColumnIfNotExists(db, tableName, columnName, columnType);
        // No WHERE clause, so every row gets the value, even in a column that already existed.
        // value is raw SQL, so text must arrive already quoted.
        db.execSQL("UPDATE " + tableName + " SET " + columnName + " = " + value);
    }


    /**
     * Each missing prerequisite ends the call quietly: logging not allowed, no SDK instance, or no
     * PowerManager.
     */
    public static void logPowerSaveModeChange(final Context context) {
        if (!PermissionUtils.isPowerLoggingAllowed()) {
            return;
        }

        // Check if state is not the same as what we have in the
        // preferences, if changed, than make a log statement that it changed
        // else, this function is a no-op
        final GallevoImpl2 gallevo = GallevoImpl2.getInstance(context);
        if (gallevo == null) {
            return;
        }

        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            return;
        }

        final boolean isPowerSaverModeOn = powerManager.isPowerSaveMode();
        final GallevoSharedPreferences sharedPreferences = gallevo.getPreferences();
        if (isPowerSaverModeOn != sharedPreferences.isPowerSaverMode()) {
            SdkLogger.debug("BatteryUtility", "maybeLogPowerSaverModeStatus",
                    "Power saver mode changed, with current enabled mode set to: " + isPowerSaverModeOn
            );
            // Storing the new state means each change is logged only once.
            sharedPreferences.setPowerSaverMode(isPowerSaverModeOn);
        }
    }

    /**
     * Same Thrift decoding as parseSdkKey but without the Base64 step. A write or read failure is
     * logged and returns null, so callers must handle a null config.
     */
    public static SdkConfig parseSdkConfig(byte[] protoBytes) {
        try {
            BufferTransport bufferTransport = new BufferTransport();
            bufferTransport.write(protoBytes);
            BinaryProtocol protocolReader = new BinaryProtocol(bufferTransport);

            return SdkConfig.ADAPTER.read(protocolReader);

        } catch (IOException e) {
            SdkLogger.debug("SdkConfigUtil", "fromBinary",
                    "Unable to write SDKConfig bytes to transport: " + e.getMessage()
            );
        } catch (ThriftException e) {
            SdkLogger.debug("SdkConfigUtil", "fromBinary",
                    "Couldn't read SdkConfig from binary protocol" + e.getMessage()
            );
        }

        return null;
    }

    /**
     * Gathers instance fields of cls and its superclasses, skipping static, transient and
     * serialVersionUID fields. The walk stops before DataPointBuilder, after DataPoint, or where
     * the hierarchy ends. A DataPoint subclass therefore gets its own fields plus DataPoint's, but
     * none above DataPoint. The HashSet leaves the array order unspecified, and a
     * SecurityException is logged and rethrown.
     */
    public static Field[] getPersistentFields(Class<?> cls) {
        final HashSet<Field> fieldList = new HashSet<>();

        try {
            Class<?> current = cls;
            while (current != DataPointBuilder.class && current != null) {
                final Field[] declaredFields = current.getDeclaredFields();
                for (int i = 0; i < declaredFields.length; i++) {
                    final Field field = declaredFields[i];
                    final boolean isTransient = Modifier.isTransient(field.getModifiers());
                    if (!Modifier.isStatic(field.getModifiers()) && !isTransient
                            && !"serialVersionUID".equals(field.getName())) {
                        fieldList.add(field);
                    }
                }

                if (current == DataPoint.class) {
                    break;
                }
                current = current.getSuperclass();
            }

            final Field[] outputFields = (Field[]) fieldList.toArray(new Field[fieldList.size()]);
            return outputFields;
        } catch (SecurityException e) {
            SdkLogger.debug("ReflectionUtility", "getDataPointFields",
                    "Security Exception in " + cls.getName()
            );
            throw e;
        }
    }

    /**
     * Null or empty input gives null. Each element is unboxed, so it must be non-null. For
     * example, [1.0, 2.0, 6.0] gives 9.0 / 3 = 3.0.
     */
    public static Double average(List<Double> list) {
        if (list == null || list.size() == 0) return null;

        double sum = 0;
        for (Double value : list) {
            sum += value;
        }

        return sum / list.size();
    }

    public static boolean containsDetectionMode(SdkConfig config, DetectionMode detectionMode) {
        // Goes through getModes, so a config with no modes set counts as containing Default.
        return config != null && getModes(config).contains(detectionMode);
    }

    public static MotionConfig getMotionConfig(SdkConfig config) {
        // Uses the configured motion config only when config, featureConfig and motionConfig are
        // all non-null.
        return config != null && config.featureConfig != null && config.featureConfig.motionConfig != null ?
                config.featureConfig.motionConfig : // Return the provided config if it exists.
                new MotionConfig.Builder().build();// Return default values if config is not provided.
    }
}
