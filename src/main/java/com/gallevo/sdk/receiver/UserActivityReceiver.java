/*
 * Handles activity-recognition results: each resets the SDK clock to its time and becomes a
 * RecognizedActivity. With auto detection off it is only stored and reported. With it on,
 * handleIntent either forwards the activity while the detector runs or falls through to
 * processIntent. processIntent classifies the activity against the last stored one, checks
 * location permission and services, and hands the verdict to maybeStartTrip on the TaskRunner
 * thread. maybeStartTrip records a MAYBE_IN_DRIVE transition when the trip machinery is idle and
 * the verdict is confident with location available.
 */
package com.gallevo.sdk.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.engine.ActivityClassifier;
import com.gallevo.sdk.engine.ActivityTransition;
import com.gallevo.sdk.engine.DetectionState;
import com.gallevo.sdk.engine.ScheduledTask;
import com.gallevo.sdk.engine.TaskRunner;
import com.gallevo.sdk.engine.TripStartReason;
import com.gallevo.sdk.engine.GallevoImpl2;
import com.gallevo.sdk.engine.GallevoSharedPreferences;
import com.gallevo.sdk.services.ServiceController;
import com.gallevo.sdk.utilities.LocationUtils;
import com.gallevo.sdk.utilities.PermissionUtils;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;

public class UserActivityReceiver extends BaseReceiver {

    /**
     * Verdict passed from processIntent to maybeStartTrip; shouldProcess false means auto
     * detection was off and nothing more is done.
     */
    private static class ActivityResult {
        boolean shouldProcess;
        RecognizedActivity previousActivity;
        RecognizedActivity activity;
        boolean isConfident;
        /**
         * Set from location permission plus enabled location services, not from the activity type.
         */
        boolean isInVehicle;
        String activityType;

        ActivityResult(boolean shouldProcess, RecognizedActivity previousActivity,
                       RecognizedActivity activity, boolean isConfident,
                       boolean isInVehicle, String activityType) {
            this.shouldProcess = shouldProcess;
            this.previousActivity = previousActivity;
            this.activity = activity;
            this.isConfident = isConfident;
            this.isInVehicle = isInVehicle;
            this.activityType = activityType;
        }
    }

    @Override
    protected void handleIntent(Context context, Intent intent, boolean detectorRunning) {
        Context appContext = context.getApplicationContext();
        GallevoSharedPreferences sharedPreferences =
                GallevoSharedPreferences.getInstance(appContext);
        ActivityRecognitionResult activityResult = ActivityRecognitionResult.extractResult(intent);
        // The SDK clock is reset to the recognition time before the activity is built or stored.
        SdkClock.resetClock(activityResult.getTime());
        RecognizedActivity activity = RecognizedActivity.fromActivityRecognitionResult(
                activityResult);
        if (!ActivityHelper.isAutoDetectionEnabled(sharedPreferences)) {
            recordActivity(appContext, activity);
            ActivityHelper.reportRecognizedActivity(appContext, activity);
            return;
        }
        // When runSetup reports the detector as running, the activity is stored, broadcast and
        // reported instead of being classified.
        if (detectorRunning) {
            recordActivity(appContext, activity);
            ActivityHelper.broadcastRecognizedActivity(context, activity);
            ActivityHelper.reportRecognizedActivity(appContext, activity);
        } else {
            // processIntent repeats the extraction and clock reset for the same intent.
            processIntent(context.getApplicationContext(), intent);
        }
    }

    /**
     * Stores the activity as the last one unless its tilting confidence is exactly 100; such
     * results never replace the stored activity, so the next classification compares against an
     * older one.
     */
    private void recordActivity(Context context, RecognizedActivity activity) {
        if (activity.getTiltingConfidence() != 100) {
            GallevoSharedPreferences.getInstance(context).setLastActivity(activity);
        }
    }

    /**
     * With the trip machinery active it only broadcasts the activity; otherwise a confident
     * in-vehicle verdict records a MAYBE_IN_DRIVE metric with code 4 and updates the vehicle
     * manager's last activity time. Every path ends by reporting the activity.
     */
    private void maybeStartTrip(final Context context, final ActivityResult activityResult) {
        if (isTripServiceActive(context)) {
            ActivityHelper.broadcastRecognizedActivity(context, activityResult.activity);
        } else if (activityResult.isInVehicle && activityResult.isConfident) {
            SdkLogger.debug(
                    "UserActivityReceiver",
                    "maybeStartTrip",
                    "Detected potential auto trip using %s",
                    activityResult.activityType);
            // The detector name from classification picks the reason stored in the transition.
            TripStartReason tripStartReason = ActivityClassifier.getTripStartReason(
                    activityResult.activityType);
            ActivityTransition transition = new ActivityTransition(
                    tripStartReason,
                    activityResult.previousActivity,
                    activityResult.activity,
                    activityResult.activityType);
            GallevoImpl2 gallevo = GallevoImpl2.getInstance(context);
            if (gallevo != null) {
                gallevo.recordMetric(4, DetectionState.MAYBE_IN_DRIVE,
                        null, transition);
                // The last activity time is set only when a vehicle manager already exists.
                if (gallevo.getVehicleManager() != null) {
                    gallevo.getVehicleManager().setLastActivityTimestamp(
                            transition.getToActivity().generatedAtTimestamp);
                }
            }
        }
        ActivityHelper.reportRecognizedActivity(context, activityResult.activity);
    }

    @Override
    protected void processIntent(final Context context, Intent intent) {
        GallevoSharedPreferences sharedPreferences =
                GallevoSharedPreferences.getInstance(context);
        final ActivityResult result;
        ActivityRecognitionResult activityResult = ActivityRecognitionResult.extractResult(intent);
        SdkClock.resetClock(activityResult.getTime());
        RecognizedActivity activity = RecognizedActivity.fromActivityRecognitionResult(
                activityResult);
        if (!ActivityHelper.isAutoDetectionEnabled(sharedPreferences)) {
            recordActivity(context, activity);
            ActivityHelper.reportRecognizedActivity(context, activity);
            result = new ActivityResult(false, null, null, false, false, null);
        } else {
            // Read before recordActivity so the new activity is classified against the previous
            // one rather than itself.
            RecognizedActivity lastActivity = sharedPreferences.getLastActivity();
            ActivityClassifier.Result detection = ActivityClassifier.detectTripStart(
                    context,
                    activity,
                    lastActivity);
            recordActivity(context, activity);

            boolean isInVehicle =
                    PermissionUtils.hasLocationPermission(context) &&
                            LocationUtils.isLocationEnabled(context);

            result = new ActivityResult(
                    true,
                    lastActivity,
                    activity,
                    detection.isTripStart(),
                    isInVehicle,
                    detection.getTripStartDetector());
        }

        // Only the auto-detection-off branch builds a result with shouldProcess false.
        if (!result.shouldProcess) {
            return;
        }

        // Already on the TaskRunner thread, the verdict is acted on at once.
        if (Looper.myLooper() == TaskRunner.getLooper()) {
            maybeStartTrip(context, result);
            return;
        }

        // From any other thread, a confident in-vehicle verdict with idle trip machinery first
        // starts the trip service with code 4, and the task's execute stops it when no instance or
        // vehicle manager exists; other verdicts are simply posted.
        if (result.isConfident && !isTripServiceActive(context) && result.isInVehicle) {
            ServiceController.startService(context, 4);
            TaskRunner.post(context, new ScheduledTask() {
                @Override
                public void execute() {
                    GallevoImpl2 gallevo = GallevoImpl2.getInstance(context);
                    if (gallevo == null || gallevo.getVehicleManager() == null) {
                        ServiceController.stopService(context);
                    }
                }

                @Override
                public void run() {
                    maybeStartTrip(context, result);
                }
            });
        } else {
            TaskRunner.post(context, new Runnable() {
                @Override
                public void run() {
                    maybeStartTrip(context, result);
                }
            });
        }
    }
}
