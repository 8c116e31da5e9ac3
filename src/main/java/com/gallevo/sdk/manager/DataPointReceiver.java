/*
 * Receives locally broadcast data points and hands them to a TripManager. registerActions
 * subscribes to the seven actions that onIntentReceived tells apart by comparing the intent
 * action. For GPS, motion, recognized activity and high-frequency GPS, the point's timestamp first
 * resets SdkClock, and then the point is processed. A drive detection mode change is applied to
 * the TripManager's state machine while holding the TripManager's lock.
 */
package com.gallevo.sdk.manager;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.engine.DriveEventType;
import com.gallevo.sdk.engine.EventManager;
import com.gallevo.sdk.engine.LocalBroadcaster;
import com.gallevo.sdk.engine.ScreenReceiver;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;

public class DataPointReceiver extends ScreenReceiver {
  TripManager core;

  public DataPointReceiver(TripManager core) {
    this.core = core;
  }

  @Override
  public void onIntentReceived(Context context, Intent intent) {
    final String action = intent.getAction();
    if (action.equals("com.gallevo.sdk.GPS")) {
      // Every data point arrives under the same extra key, and a null extra is dropped without
      // reaching the TripManager.
      GPS gps = intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
      if (gps != null) {

        // Order matters here: SdkClock is reset from the point's timestamp before the point is
        // processed, the same sequence used for each data point type below.
        SdkClock.resetClock(gps.timestamp);
        core.processGPS(gps);
      }
    } else if (action.equals("com.gallevo.sdk.Motion")) {
      Motion motion = intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
      if (motion != null) {
        SdkClock.resetClock(motion.timestamp);
        core.processMotion(motion);
      }
    } else if (action.equals("com.gallevo.sdk.RecognizedActivity")) {
      RecognizedActivity activity =
          intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
      // As with the other points, a missing activity extra is skipped.
      if (activity != null) {
        SdkClock.resetClock(activity.timestamp);
        core.processRecognizedActivity(activity);
      }
    } else if (action.equals(EventManager.getEventAction(DriveEventType.Accident))) {
      Event event = intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
      long tripStartTimestamp = intent.getLongExtra("EventTripStartTimestamp", -1);
    } else if (action.equals(EventManager.getEventAction(DriveEventType.NearAccident))) {
      Event event = intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
      long tripStartTimestamp = intent.getLongExtra("EventTripStartTimestamp", -1);
    } else if (action.equals("com.gallevo.sdk.DriveDetectionMode")) {
      GallevoDriveDetectionMode mode =
          (GallevoDriveDetectionMode) intent.getSerializableExtra(
              "DRIVE_DETECTION_MODE_EXTRA_KEY");
      // Synchronizing on core serializes this mode change with any other code that locks the same
      // TripManager.
      synchronized (this.core) {
        this.core.driveStateMachine.setDetectionMode(mode);
      }
    } else if (action.equals("com.gallevo.sdk.HighFreqGps")) {
      HighFreqGps highFreqGps = intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
      // Unlike the other points, a missing high-frequency GPS point is logged rather than silently
      // dropped.
      if (highFreqGps == null) {
        SdkLogger.debug("DataPointReceiver", "onHandleIntent",
            "Received null high freq gps point in DataPointReceiver");
      } else {
        SdkClock.resetClock(highFreqGps.timestamp);
        core.processHighFreqGps(highFreqGps);
      }
    }
  }


  public void registerActions(LocalBroadcaster localBroadcaster) {
    // Any action added here needs a matching branch in onIntentReceived; otherwise its broadcasts
    // are delivered and ignored.
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.gallevo.sdk.GPS");
    filter.addAction("com.gallevo.sdk.Motion");
    filter.addAction(EventManager.getEventAction(DriveEventType.Accident));
    filter.addAction(EventManager.getEventAction(DriveEventType.NearAccident));
    filter.addAction("com.gallevo.sdk.RecognizedActivity");
    filter.addAction("com.gallevo.sdk.DriveDetectionMode");
    filter.addAction("com.gallevo.sdk.HighFreqGps");
    super.register(localBroadcaster, filter);
  }
}
