/*
 * Runs as a background job that, inside GallevoDispatcher.runBlocking, checks the detection
 * sources of the current GallevoImpl2 instance and then flushes its data sink. runJob obtains the
 * instance and calls maybeStopActivityUpdates, which acts only in AUTO_ON drive detection mode.
 * For each configured DetectionMode it reconnects stale activity detectors, restarts the location
 * manager, or resets geofences through maybeStopGeofenceManager. Every call to
 * maybeStopActivityUpdates ends with instance.onStop().
 */
package com.gallevo.sdk.engine;

import android.content.Context;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.cdetectorlib.SdkHelpers;
import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.services.GallevoWorker.WorkOutcome;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import kotlinx.coroutines.Job;

public class ResetConnectionsTask {

  /**
   * Staleness windows: 900000 ms since the last recognized activity, and 3600000 ms since
   * geofences were last added.
   */
  static final long RECENT_ACTIVITY_WINDOW_MS = TimeUnit.MINUTES.toMillis(15);
  static final long GEOFENCE_RESET_INTERVAL_MS = TimeUnit.HOURS.toMillis(1);
  private static final String TAG = "ResetConnectionsTask";
  private Context context;


  public ResetConnectionsTask(Context context) {
    this.context = context;
  }

  static void maybeStopActivityUpdates(
          final ResetConnectionsTask resetConnectionsTask, final GallevoImpl2 instance) {
    GallevoSharedPreferences preferences = instance.getPreferences();
    if (preferences.getDriveDetectionMode() == GallevoDriveDetectionMode.AUTO_ON) {

      List<DetectionMode> modes = SdkHelpers.getModes(
              preferences.getSdkConfig());
      for(DetectionMode mode : modes){
        // cases follow the declaration order of DetectionMode
        switch (mode.ordinal()) {
          case 0:
            long currentTime = SdkClock.getCurrentTime();
            GallevoSharedPreferences prefs = instance.getPreferences();
            DataPoint lastActivity = prefs.getLastActivity();

            // Reconnects when no activity was ever recorded or the last one is strictly older than
            // the window. With current time 1000000 and last activity at 100000, the gap is
            // exactly 900000, so there is no reconnect; a gap of 900001 reconnects.
            if (lastActivity == null ||
                    currentTime - lastActivity.timestamp > RECENT_ACTIVITY_WINDOW_MS) {
              SdkLogger.debug(TAG, "maybeStopActivityUpdates",
                      "No recent recognizedActivity, reconnecting");
              instance.getActivityDetector().reconnect(resetConnectionsTask.context);
            }

            // The HMS detector is checked separately by the same rule, so either detector, or
            // both, may reconnect in one pass.
            DataPoint lastHmsActivity = prefs.getLastHmsActivity();

            if (lastHmsActivity == null ||
                    currentTime - lastHmsActivity.timestamp > RECENT_ACTIVITY_WINDOW_MS ) {
              SdkLogger.debug(TAG, "maybeStopActivityUpdates",
                      "No recent HMS recognizedActivity, reconnecting");
              instance.getHmsActivityDetector().reconnect(resetConnectionsTask.context);
            }


            break;
          case 2:
            instance.getLocationManager().restart(resetConnectionsTask.context);
            break;
          case 3:
            resetConnectionsTask.maybeStopGeofenceManager(instance);
            break;
          // This mode resets geofences only while driving, whereas case 3 does so whenever the age
          // check passes.
          case 4:
            if (instance.isDriving()) {
              resetConnectionsTask.maybeStopGeofenceManager(instance);
            }
            break;
          // Other ordinals, including 1, take no action.
          default:
        }
      }


    }
    // Reached whether or not the mode was AUTO_ON, so onStop runs on every call.
    instance.onStop();
  }

  public WorkOutcome runJob(Job job) {
    SdkLogger.debug(TAG, "runJob", "resetConnectionsTask running");
    // A job cancelled before dispatch reports SUCCESS without doing any work. Cancellation noticed
    // inside the callable reports FAILURE.
    if (job.isCancelled()) {
      return WorkOutcome.SUCCESS;
    }

    WorkOutcome outcome = GallevoDispatcher.getInstance(context).runBlocking(new Callable<WorkOutcome>() {
      @Override
      public WorkOutcome call() {

        GallevoImpl2 instance = GallevoImpl2.getInstance(context);
        if (instance == null || job.isCancelled()) {
          return WorkOutcome.FAILURE;
        }
        SdkLogger.debug("ResetConnectionsTask$1", "call", "Reset connections job in progress");
        maybeStopActivityUpdates(ResetConnectionsTask.this, instance);
        // The flush runs once per job, after the checks, regardless of which modes acted.
        instance.getDataSink().flush(true);

        return WorkOutcome.SUCCESS;
      }
    });
    // A null result from runBlocking is reported as FAILURE.
    if (outcome == null) {
      return WorkOutcome.FAILURE;
    }
    return outcome;
  }

  private void maybeStopGeofenceManager(GallevoImpl2 instance) {
    long currentTime = SdkClock.getCurrentTime();
    GallevoSharedPreferences preferences = instance.getPreferences();
    long lastGeofenceUpdateTime = preferences.getLastGeofenceAdditionTimestamp();
    // A stored -1 means no addition time is known, which counts as stale. Otherwise the test is
    // >=, so a gap of exactly 3600000 ms already triggers a reset.
    if (lastGeofenceUpdateTime == -1
        || currentTime - lastGeofenceUpdateTime >= GEOFENCE_RESET_INTERVAL_MS) {
      SdkLogger.debug(TAG, "maybeStopGeofenceManager", "Resetting geofences");
      instance.getGeofenceManager().resetGeofences(context);
    }
    // HMS geofences are judged by their own timestamp, independently of the first check.
    lastGeofenceUpdateTime = preferences.getLastHmsGeofenceAdditionTimestamp();

    if (lastGeofenceUpdateTime == -1
            || currentTime - lastGeofenceUpdateTime >= GEOFENCE_RESET_INTERVAL_MS) {
      SdkLogger.debug(TAG, "maybeStopGeofenceManager", "Resetting HMS geofences");
      instance.getHmsGeofenceManager().resetGeofences(context);
    }


  }

}
