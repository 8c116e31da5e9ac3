package com.gallevo.sdk;

import android.content.Context;

import com.gallevo.sdk.engine.EventManager;
import com.gallevo.sdk.engine.GallevoImpl2;
import com.gallevo.sdk.utilities.PublicApiUtility;

import java.util.Map;

/**
 * The Gallevo class is the hub for all interactions with the Gallevo SDK. In order
 * to use Gallevo, the first step is to call the {@link #setup(Context, GallevoConfiguration, Class, Class, GallevoOperationCallback)}
 * method with the developer configuration.
 * The setup also takes in two more parameters:
 *   - Broadcast receiver class: The class that will receive broadcasts from the SDK. This class
 *     must extend
 *     {@link com.gallevo.sdk.GallevoBroadcastReceiver GallevoBroadcastReceiver}.
 *   - Notification provider: The notification provider that the SDK uses to provide
 *     notifications to the user. This class must extend
 *     {@link com.gallevo.sdk.GallevoNotificationProvider GallevoNotificationProvider}
 */
public abstract class Gallevo {

    /**
     * The private constructor blocks instantiation and outside subclassing. The class is used only
     * through its static methods.
     */
    private Gallevo() {}

    /**
     * Tears down the SDK.
     *
     * @param context   the context from which the SDK is initialized.
     * @param callback  the callback that is invoked when teardown completes.
     *                  This callback returns a GallevoOperationResult which
     *                  must be checked for successful operation using
     *                  GallevoOperationResult.isSuccess().
     */
    public static synchronized void teardown(Context context,
                                             GallevoOperationCallback callback) {
        // Unlike most calls here, teardown does not call restartServices first.
        GallevoImpl2.teardownWithHealthPoint(context.getApplicationContext(), callback);
    }

    /**
     * Sets up the SDK with the given configuration.
     *
     * @param context             the context from which the SDK is
     *                            initialized.
     * @param gallevoConfiguration  Configuration for Gallevo SDK initialization.
     * @param broadcastReceiver   the broadcast receiver class. This broadcast receiver must
     *                            extend {@link com.gallevo.sdk.GallevoBroadcastReceiver GallevoBroadcastReceiver}
     * @param notificationProvider the notification provider class. This notification provider must
     *                            extend {@link com.gallevo.sdk.GallevoNotificationProvider GallevoNotificationProvider}
     * @param callback            A callback that is invoked when setup completes.
     *                            This callback returns a GallevoOperationResult
     *                            which must be checked for successful operation
     *                            using GallevoOperationResult.isSuccess().
     */
    public static synchronized void setup(final Context context,
                                          final GallevoConfiguration gallevoConfiguration,
                                          Class<? extends GallevoBroadcastReceiver> broadcastReceiver,
                                          Class<? extends GallevoNotificationProvider> notificationProvider,
                                          GallevoOperationCallback callback) {
        // Setup runs without restartServices. The remaining arguments are passed through
        // unchanged.
        GallevoImpl2.setup(context.getApplicationContext(),
                gallevoConfiguration,
                broadcastReceiver,
                notificationProvider,
                callback);
    }

    /**
     * Returns whether Gallevo has been set up.
     *
     * @param context  the context from which the SDK is initialized.
     * @return boolean true/false
     */
    public static boolean isSDKSetup(Context context) {
        // This method is not synchronized, unlike the other calls that restart services.
        GallevoImpl2.restartServices(context);
        return GallevoImpl2.isSetup(context.getApplicationContext());
    }

    /**
     * Returns the Gallevo state asynchronously to the callback. If the SDK is not set up,
     * the callback receives {@code null}.
     *
     * @param context        the context from which the SDK is initialized.
     * @param callback       the callback to receive the Gallevo state.
     */
    public static synchronized void getGallevoState(final Context context, final GallevoStateCallback callback){
        // All static synchronized methods share the Gallevo class lock, so these calls run one at
        // a time.
        GallevoImpl2.restartServices(context);
        if (!GallevoImpl2.isSetup(context.getApplicationContext())) {
            // When the SDK is not set up, the callback fires at once on the calling thread with
            // null. Otherwise the result arrives asynchronously.
            callback.onComplete(null);
        } else {
            GallevoImpl2.getGallevoStateAsync(context.getApplicationContext(), callback);
        }
    }


    /**
     * Returns a map of event type to supported status on this device.
     *
     * @param context the context from which the SDK is initialized.
     * @return map of event type to whether it is supported
     */
    public static Map<GallevoEventType, Boolean> getEventSupportForDevice(Context context) {
        // The event flags are read only after services are restarted.
        GallevoImpl2.restartServices(context);
        return EventManager.getEventFlags(context.getApplicationContext());
    }

    /**
     * Returns whether collision detection is supported on the Android
     * device. Any other event supported by the SDK can be requested using
     * {@link #getEventSupportForDevice(android.content.Context)}
     *
     * @param context the context from which the SDK is initialized.
     * @return boolean(true or false)
     */
    public static boolean isAccidentDetectionSupported(Context context) {
        GallevoImpl2.restartServices(context);
        // getEventSupportForDevice calls restartServices again, and the Boolean result for
        // COLLISION is unboxed to boolean.
        return getEventSupportForDevice(context.getApplicationContext())
                .get(GallevoEventType.COLLISION);
    }

    /**
     * Starts a drive with the given tracking id asynchronously.
     *
     * @param context       the context from which the SDK is
     *                      initialized.
     * @param trackingId    a tracking id supplied by the developer.
     * @param callback      A callback that is invoked when the operation completes.
     *                      This callback returns a GallevoOperationResult which must be checked for
     *                      successful operation using GallevoOperationResult.isSuccess().
     */
    public static synchronized void startDrive(final Context context,
                                   final String trackingId,
                                   final GallevoOperationCallback callback){
        GallevoImpl2.restartServices(context);
        // The trackingId given here is the value later reported in DriveStartInfo and
        // DriveResumeInfo.
        GallevoImpl2.startDrive(context.getApplicationContext(), trackingId, callback);
    }

    /**
     * Stops an ongoing manually started drive asynchronously.
     *
     * @param context       the context from which the SDK is
     *                      initialized.
     * @param callback      A callback that is invoked when the operation completes.
     *                      This callback returns a GallevoOperationResult which must be checked for
     *                      successful operation using GallevoOperationResult.isSuccess().
     */
    public static synchronized void stopManualDrive(final Context context, final GallevoOperationCallback callback){
        GallevoImpl2.restartServices(context);
        GallevoImpl2.stopManualDrive2(context.getApplicationContext(), callback);
    }

    /**
     * Returns the current drive information.
     *
     * @param context the context from which the SDK
     *                is initialized.
     * @return the active drive information
     */
    public static synchronized ActiveDriveInfo getActiveDriveInfo(final Context context) {
        GallevoImpl2.restartServices(context);
        // Unlike the other calls, this one passes the caller's context as given rather than the
        // application context.
        return GallevoImpl2.getActiveDriveInfo(context);
    }

    /**
     * Sets the drive detection mode.
     *
     * @param context the context from which the Gallevo SDK is initialized.
     * @param mode the new mode for drive detection
     * @param callback the callback that is invoked when the operation completes. The callback
     * 			carries a GallevoOperationResult with success or error status.
     */
    public static synchronized void setGallevoDriveDetectionMode(final Context context,
                                                     final GallevoDriveDetectionMode mode,
                                                     final GallevoOperationCallback callback) {
        GallevoImpl2.restartServices(context);
        GallevoImpl2.setGallevoDriveDetectionMode(context.getApplicationContext(), mode, callback);
    }

    /**
     * Starts a session with the given id. Fails with SDK_NOT_SETUP if the SDK is not set up.
     *
     * @param context       the context from which the SDK is
     *                      initialized.
     * @param userId        a session id supplied by the developer
     *
     * @return GallevoOperationResult A GallevoOperationResult which needs to be handled by the
     *          caller. Check for successful operation using GallevoOperationResult.isSuccess().
     */
    public static synchronized GallevoOperationResult startSession(final Context context, final String userId) {
        GallevoImpl2.restartServices(context);
        if (!GallevoImpl2.isSetup(context.getApplicationContext())) {
            // The error is logged for the user and returned, not thrown. The caller must check
            // isSuccess.
            GallevoOperationResult error = GallevoOperationResult.createError(
                    GallevoErrorCode.SDK_NOT_SETUP, "Cannot call startSession before setup.");
            PublicApiUtility.logResultForUser(error);
            return error;
        }

        // Returns the result from the implementation directly.
        return GallevoImpl2.startSession(context.getApplicationContext(), userId);
    }

    /**
     * Stops the current session. Fails with SDK_NOT_SETUP if the SDK is not set up.
     *
     * @param context       the context from which the SDK is
     *                      initialized.
     *
     * @return GallevoOperationResult A GallevoOperationResult which needs to be handled by the
     *          caller. Check for successful operation using GallevoOperationResult.isSuccess().
     */
    public static synchronized GallevoOperationResult stopSession(final Context context) {
        GallevoImpl2.restartServices(context);
        if (!GallevoImpl2.isSetup(context.getApplicationContext())) {
            // Same precondition as startSession: without setup, the error is logged and returned.
            GallevoOperationResult error = GallevoOperationResult.createError(
                    GallevoErrorCode.SDK_NOT_SETUP, "Cannot call stopSession before setup.");
            PublicApiUtility.logResultForUser(error);
            return error;
        }

        return GallevoImpl2.stopSession(context.getApplicationContext());
    }

    /**
     * Returns the Gallevo settings asynchronously to the callback. If the SDK is not set up,
     * the callback receives {@code null}.
     *
     * @param context        the context from which the SDK is initialized.
     * @param callback       the callback to receive the Gallevo settings.
     */
    public static synchronized void getGallevoSettings(final Context context,
                                            final GallevoSettingsCallback callback) {
        GallevoImpl2.restartServices(context);
        if (!GallevoImpl2.isSetup(context.getApplicationContext())) {
            // Like getGallevoState, a missing setup gives a synchronous null callback.
            callback.onComplete(null);
        } else {
            GallevoImpl2.getGallevoSettings(context.getApplicationContext(), callback);
        }
    }

    /**
     * Removes all Gallevo-related user data from the device.
     *
     * @param context        the context from which the SDK is initialized.
     * @param callback       the callback that is invoked when the operation completes.
     */
    public static synchronized void wipeOut(final Context context,
                                final GallevoOperationCallback callback) {
        // Neither restartServices nor a setup check runs before wiping data.
        GallevoImpl2.wipeOut(context.getApplicationContext(), callback);
    }

    /**
     * Triggers a mock accident to test the accident callback.
     *
     * @param context - Context
     * @param gallevoMockAccidentConfiguration - configuration of the mock accident
     * @param callback - GallevoOperationCallback
     */
    public static synchronized void triggerMockAccident(final Context context,
                                            final GallevoMockAccidentConfiguration gallevoMockAccidentConfiguration,
                                            final GallevoOperationCallback callback) {
        GallevoImpl2.restartServices(context);
        // The caller's context is passed as given, not its application context.
        GallevoImpl2.triggerMockAccident(context, gallevoMockAccidentConfiguration, callback);
    }

    /**
     * Triggers a mock accident to test the accident callback, using a default configuration
     * with the given final callback confidence.
     *
     * @param context - Context
     * @param confidence - the accident confidence of the final callback
     * @param callback - GallevoOperationCallback
     */
    public static synchronized void triggerMockAccident(final Context context,
                                            final GallevoAccidentConfidence confidence,
                                            final GallevoOperationCallback callback) {
        GallevoImpl2.restartServices(context);
        // A default configuration where only the final callback confidence is set.
        GallevoMockAccidentConfiguration gallevoMockAccidentConfiguration =
                new GallevoMockAccidentConfiguration();
        gallevoMockAccidentConfiguration.setFinalCallbackConfidence(confidence);
        // This nested call to a synchronized overload is safe because Java monitors are reentrant.
        // It runs restartServices a second time.
        triggerMockAccident(context, gallevoMockAccidentConfiguration, callback);
    }

    /**
     * Triggers an upload of all logs and debug data from the device. Fails with SDK_NOT_SETUP
     * if the SDK is not set up.
     *
     * @param context        the context from which the SDK is initialized.
     */
    public static synchronized GallevoOperationResult uploadAllDebugDataAndLogs(final Context context) {
        GallevoImpl2.restartServices(context);
        if (!GallevoImpl2.isSetup(context.getApplicationContext())) {
            // Unlike startSession and stopSession, this SDK_NOT_SETUP error is returned without
            // being logged for the user.
            return GallevoOperationResult.createError(GallevoErrorCode.SDK_NOT_SETUP,
                    "Cannot call send debug report before setup.");
        }
        return GallevoImpl2.sendDebugReport(context.getApplicationContext());
    }

    /**
     * Get Gallevo SDK version number
     * @return the SDK version
     */
    public static String getBuildVersion() {
        return PublicApiUtility.getSdkVersion();
    }

    /**
     * Returns whether the given string is accepted as an input parameter by the SDK.
     *
     * @param key the string to check
     * @return boolean true/false
     */
    public static boolean isValidInputParameter(String key) {
        // Delegates to the same string check that the SDK applies to input parameters.
        return PublicApiUtility.isSafeString(key);
    }


}
