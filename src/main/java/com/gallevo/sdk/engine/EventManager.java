/*
 * Turns the enabled event detectors from the SDK configuration into running detection for a drive.
 * The start methods clear the shared detectors list. They then either add in-process detectors
 * that receive sensor broadcasts, or hand detector ids to the TripProcessor. startEventDetection
 * also registers for Motion, GPS, HighFreqGps and PhoneTap broadcasts, which onIntentReceived
 * passes to every in-process detector. stopDetection ends both paths: it gives each detector a
 * final timer call, drops the detectors, unregisters, notifies the trip processor and stops any
 * collision motion manager. Static helpers report per-event device support and build a detector
 * list without registering for broadcasts.
 */
package com.gallevo.sdk.engine;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.gallevo.sdk.GallevoEventType;
import com.gallevo.sdk.cdetectorlib.cdetectorlibJNI;
import com.gallevo.sdk.data.DeviceInfo;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PhoneScreenTap;
import com.gallevo.sdk.manager.CollisionMotionManager;
import com.gallevo.sdk.manager.TripProcessor;
import com.gallevo.sdk.utilities.EventUtils;
import com.gallevo.sdk.utilities.SdkLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventManager extends ScreenReceiver {
    private Context context;
    private LocalBroadcaster receiverRegistrar;

    /**
     * In-process detectors. Each start method rebuilds this list and stopDetection empties it.
     */
    private ArrayList<DetectionStateBase> detectors;
    private DataStore listener;
    private SdkConfig configStore;
    private TripProcessor eventUploader;

    /**
     * Created lazily for an enabled Accident detector and kept until stopDetection, so repeated
     * starts reuse one instance.
     */
    private CollisionMotionManager accidentManager;

    /**
     * Builds an action name such as "com.gallevo.sdk.HardBrake" from the enum constant name.
     * Renaming a DriveEventType constant changes the broadcast action.
     */
    public static String getEventAction(DriveEventType eventType) {
        return "com.gallevo.sdk." + eventType.name();
    }

    public EventManager(Context context, DataStore listener,
                        LocalBroadcaster receiverRegistrar,
                        SdkConfig configStore,
                        TripProcessor eventUploader) {
        this.context = context;
        this.receiverRegistrar = receiverRegistrar;
        detectors = new ArrayList<>();
        this.listener = listener;
        this.configStore = configStore;
        this.eventUploader = eventUploader;
    }

    @Override
    public synchronized void onIntentReceived(Context context, Intent intent) {
        if (intent.getAction().equals("com.gallevo.sdk.Motion")) {
            Motion m = intent.getParcelableExtra(
                                "DATA_POINT_EXTRA_KEY");
            if (m != null) {
                for (DetectionStateBase detector : detectors) {
                    detector.onMotion(m);
                }
            }
        } else if (intent.getAction().equals("com.gallevo.sdk.GPS")) {
            GPS gps = intent.getParcelableExtra(
                                "DATA_POINT_EXTRA_KEY");
            if (gps != null) {
                for (DetectionStateBase detector : detectors) {
                    detector.onGps(gps);
                }
            }
        } else if (intent.getAction().equals("com.gallevo.sdk.HighFreqGps")) {
            HighFreqGps hg = intent.getParcelableExtra(
                                    "DATA_POINT_EXTRA_KEY");
            if (hg != null) {
                for (DetectionStateBase detector : detectors) {
                    detector.onHighFreqGps(hg);
                }
            }
        } else if (intent.getAction().equals("com.gallevo.sdk.PhoneTap")) {
            PhoneScreenTap p = intent.getParcelableExtra(
                                        "DATA_POINT_EXTRA_KEY");
            for (DetectionStateBase detector : detectors) {
                detector.onScreenTap(p);
            }
        }
    }

    /**
     * Clears the detector list first, so calling this again replaces the previous set instead of
     * adding to it.
     */
    public void startEventDetection(final long timestamp) {
        detectors.clear();

        final DeviceInfo deviceInfo = DeviceInfo.detect(this.context);
        for (EnabledEventDetector d : ConfigLoader.getEventDetectors(this.context, configStore)) {
            if (d.eventType == DriveEventType.OverSpeeding) {
                // Speeding detectors are started by startSpeedingDetection.
                continue;
            }

            String eventDetectorId = d.eventDetectorId;
            // A null isProd counts as false here.
            boolean isProd = Boolean.TRUE.equals(d.isProd);
            // Every non-speeding detector is recorded as started before its device check, so the
            // record is written even when the switch below ends up creating nothing.
            eventUploader.recordDetectorStart(eventDetectorId, timestamp, isProd);

            // Only these three ids run as in-process detectors. Every other id goes through
            // dispatchEvent with no metadata.
            switch (eventDetectorId) {
            case "sdk_phoneuse_v1":
                if (PhoneUseDetector.isEligible(deviceInfo)) {
                    SdkLogger.debug("EventManager", "startEventDetection",
                            "EventManager: Starting PhoneUseDetector with prod = " +
                                    Boolean.TRUE.equals(d.isProd));
                    detectors.add(
                            new PhoneUseDetector(timestamp, this.listener, isProd));
                }
                break;
            case "sdk_hard_brake_v1":
                if (HardBrakeDetector.isReliable(deviceInfo)) {
                    SdkLogger.debug("EventManager", "startEventDetection",
                            "EventManager: Starting HardBrakeDetector with " +
                                    "prod = " + d.isProd);
                    detectors.add(new HardBrakeDetector(this.listener, timestamp,
                            isProd));
                }
                break;
            case "sdk_phone_tap_v1":
                if (PhoneScreenTapDetector.isSupportedOnDevice(this.context)) {
                    detectors.add(new PhoneScreenTapDetector(this.listener, timestamp, isProd));
                }
                break;
            default:
                dispatchEvent(deviceInfo, d, null, timestamp);
                break;
            }
        }

        // Registration happens after the detectors exist, so the first delivered point reaches the
        // full set.
        register(receiverRegistrar, new IntentFilter("com.gallevo.sdk.Motion"));
        register(receiverRegistrar, new IntentFilter("com.gallevo.sdk.GPS"));
        register(receiverRegistrar,
                new IntentFilter("com.gallevo.sdk.HighFreqGps"));
        register(receiverRegistrar,
                new IntentFilter("com.gallevo.sdk.PhoneTap"));

        SdkLogger.debug("EventManager", "startEventDetection",
            "Started Event Detection");
    }

    /**
     * Starts the given detector if the device supports its event type.
     */
    private void dispatchEvent(DeviceInfo deviceInfo,
                               EnabledEventDetector d,
                               byte[] metaData,
                               long timestamp) {
        // Nothing happens when the device does not support the event type, although the caller has
        // already recorded the detector as started.
        if (EventUtils.isSupportedOnDevice(d.eventType, deviceInfo,
                                           context)) {

            String id = d.eventDetectorId;
            // A missing config is passed on as an empty string.
            String config = d.config != null ? d.config : "";

            // Only startSpeedingDetection reaches this branch, because startEventDetection skips
            // OverSpeeding. cdetectorlibJNI.sbbbf9d0 decides whether the metadata-carrying
            // registration is used.
            if (d.eventType == DriveEventType.OverSpeeding) {
                if (cdetectorlibJNI.sbbbf9d0(id)) {
                    eventUploader.addEventDetectorWithMetadata(id, config,
                            Boolean.TRUE.equals(d.isProd), metaData);
                } else {
                    eventUploader.addEventDetector(id,
                            Boolean.TRUE.equals(d.isProd), config);
                }
            } else if (d.eventType == DriveEventType.StopSignViolation) {
                // Stop-sign detection runs in-process and needs the stored driver id and the
                // current session manager.
                String driverId = GallevoSharedPreferences.getInstance(
                        context).getDriverId();
                detectors.add(new StopSignDetector(
                        context, driverId,
                        GallevoImpl2.getCurrentInstance().getDriveSessionManager(),
                        listener, timestamp, Boolean.TRUE.equals(d.isProd)));
            } else {
                if (d.eventType.equals(DriveEventType.Accident)) {
                    // Only an explicit false returns here. A null isProd passes this check, starts
                    // the collision manager and is then registered with isProd false.
                    if (Boolean.FALSE.equals(d.isProd)) {
                        // Collision detection is not started for non-prod
                        // detectors.
                        return;
                    }
                    // create accidentManager, if required
                    if (accidentManager == null) {
                        // Motion updates start only once. Later Accident registrations reuse the
                        // running manager.
                        accidentManager =
                                new CollisionMotionManager(context,
                                        eventUploader);
                        accidentManager.startMotionUpdates();
                    }
                }
                eventUploader.addEventDetector(id, Boolean.TRUE.equals(d.isProd), config);
            }
        }
    }

    /**
     * Starts detection for the enabled speeding event detectors only.
     */
    public void startSpeedingDetection(byte[] metaData, long timestamp) {
        // Also clears the list, so in-process detectors added by startEventDetection are dropped
        // and stop receiving broadcasts. This method registers for no broadcasts itself.
        detectors.clear();
        DeviceInfo deviceInfo = DeviceInfo.detect(context);

        for (EnabledEventDetector d : ConfigLoader.getEventDetectors(this.context,
                configStore)) {
            String id = d.eventDetectorId;
            if (d.eventType == DriveEventType.OverSpeeding) {
                // The device check comes before recordDetectorStart, so speeding detectors on an
                // unsupported device are not recorded, unlike non-speeding ones.
                if (SpeedingDetector.isComplete(deviceInfo)) {
                    eventUploader.recordDetectorStart(id, timestamp,
                            Boolean.TRUE.equals(d.isProd));
                    // sdk_speeding_v1 runs in-process. Any other speeding id is handed to
                    // dispatchEvent together with the metadata.
                    if (id.equals("sdk_speeding_v1")) {
                        detectors.add(new SpeedingDetector(listener, timestamp,
                                Boolean.TRUE.equals(d.isProd)));
                    } else {
                        dispatchEvent(deviceInfo, d, metaData, timestamp);
                    }
                }
            }
        }

        SdkLogger.debug("EventManager", "startSpeedingEventDetection",
                "Started Speeding detection");
    }

    public List<DetectionStateBase> getDetectors() {
        // A read-only view that reflects later changes to the list, including clears.
        return Collections.unmodifiableList(detectors);
    }

    public List<DetectionStateBase> getPhoneDetectors() {
        // Returns a new list, so later changes to detectors do not affect it.
        ArrayList<DetectionStateBase> phoneDectors = new ArrayList<>();
        for (DetectionStateBase d : detectors) {
            if ((d instanceof PhoneUseDetector)
                    || (d instanceof PhoneScreenTapDetector)) {
                phoneDectors.add(d);
            }
        }
        return phoneDectors;
    }

    public boolean hasPhoneTapDetector() {
        for (DetectionStateBase base : detectors) {
            if (base instanceof PhoneScreenTapDetector) {
                return true;
            }
        }
        return false;
    }

    public void stopDetection(long timestamp) {
        // Each detector gets one final timer call at the stop time before the list is cleared.
        for (DetectionStateBase d : detectors) {
            d.onTimer(timestamp);
        }
        detectors.clear();
        unregister(receiverRegistrar);

        // Notify the trip processor that there won't be any more events
        eventUploader.onDetectionStopped();

        // if a motion manager is running, then stop it
        if (accidentManager != null) {
            accidentManager.stopMotionUpdates();
            // Set to null so the next Accident start creates a new manager.
            accidentManager = null;
        }
    }

    /**
     * Return a map from Gallevo event types to a boolean indicating whether
     * Gallevo is potentially capable of detecting the event on this device.
     * @param context any Android Context
     * @return a mapping from Gallevo event types to boolean flags
     */
    public static Map<GallevoEventType, Boolean> getEventFlags(Context context) {
        // Computed anew on each call from the detected device info, whichever detectors are
        // configured.
        HashMap<GallevoEventType, Boolean> typeFlags = new HashMap<>();
        DeviceInfo deviceInfo = DeviceInfo.detect(context);
        typeFlags.put(GallevoEventType.SPEEDING,
                SpeedingDetector.isComplete(deviceInfo));
        typeFlags.put(GallevoEventType.PHONE_HANDLING,
                PhoneUseDetector.isEligible(deviceInfo));
        typeFlags.put(GallevoEventType.HARD_BRAKE,
                HardBrakeDetector.isReliable(deviceInfo));
        typeFlags.put(GallevoEventType.AGGRESSIVE_ACCELERATION,
                EventUtils.isSupportedOnDevice(
                        DriveEventType.AggressiveAcceleration, deviceInfo,
                        context));
        // Collision support depends only on the sensor check, not on isSupportedOnDevice as for
        // the other types.
        typeFlags.put(GallevoEventType.COLLISION,
                EventUtils.hasRequiredSensors(context));
        typeFlags.put(GallevoEventType.HARD_TURN,
                EventUtils.isSupportedOnDevice(DriveEventType.HardTurn,
                        deviceInfo, context));
        typeFlags.put(GallevoEventType.PHONE_SCREEN_INTERACTION,
                PhoneScreenTapDetector.isSupportedOnDevice(context));
        typeFlags.put(GallevoEventType.STOP_SIGN_VIOLATION,
                EventUtils.isSupportedOnDevice(DriveEventType.StopSignViolation,
                        deviceInfo, context));
        return typeFlags;
    }

    /**
     * Create a list of detectors that should be instantiated according to
     * configuration and device capabilities.
     * @param listener Data store to report detected events to
     * @param timestamp Timestamp to log detection start time
     * @param context Any Android Context
     * @param eventUploader trip processor on which hard turn detectors are started
     * @return a list of detectors
     */
    public static List<DetectionStateBase> createDetectors(DataStore listener,
                                       long timestamp, Context context,
                                       TripProcessor eventUploader) {
        // Reads the config from shared preferences rather than from an EventManager, so this can
        // run without an instance.
        SdkConfig config = GallevoSharedPreferences.getInstance(context).getSdkConfig();
        DeviceInfo deviceInfo = DeviceInfo.detect(context);
        List<EnabledEventDetector> eventDetectors =
                                                ConfigLoader.getEventDetectors(context, config);
        ArrayList<DetectionStateBase> detectors = new ArrayList<>();
        for (EnabledEventDetector d : eventDetectors) {
            // A detector is added only when both its type and its exact id match, so a PhoneUse
            // detector with any other id is left out.
            if (d.eventType == DriveEventType.PhoneUse &&
                                        PhoneUseDetector.isEligible(deviceInfo)) {
                if ("sdk_phoneuse_v1".equals(d.eventDetectorId)) {
                    detectors.add(new PhoneUseDetector(timestamp, listener,
                            Boolean.TRUE.equals(d.isProd)));
                }
            } else if (d.eventType == DriveEventType.PhoneTap &&
                       PhoneScreenTapDetector.isSupportedOnDevice(context)) {
                if ("sdk_phone_tap_v1".equals(d.eventDetectorId)) {
                    detectors.add(new PhoneScreenTapDetector(listener, timestamp,
                                Boolean.TRUE.equals(d.isProd)));
                }
            } else if (d.eventType == DriveEventType.HardTurn &&
                    EventUtils.isSupportedOnDevice(DriveEventType.HardTurn,
                                                   deviceInfo, context)) {
                // Hard-turn detectors are registered on the trip processor as a side effect and
                // are not in the returned list. d.config is passed unchanged and may be null.
                eventUploader.addEventDetector(d.eventDetectorId, Boolean.TRUE.equals(d.isProd),
                                                                d.config);
            }
        }
        return detectors;
    }
}
