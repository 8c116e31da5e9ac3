/*
 * Turns SDK broadcasts into typed callbacks on an app-supplied subclass, then passes each handled
 * intent on for further dispatch. onReceive times the synchronous handleIntent call. Only when
 * that call returns true does it post a task through TaskRunner, which stamps the start and end
 * times onto the intent and hands it, with the application context, to DriveEventDispatcher.
 * handleIntent picks a branch by intent action: start, resume and accident payloads arrive as
 * parcelable extras, while end and analyzed payloads are looked up in DriveInfoRegistry by an id
 * and a driver id. The mock actions read their payload from "mock_data" or build it from the
 * current MockSdkImpl instance.
 */
package com.gallevo.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.data.TripEventKind;
import com.gallevo.sdk.engine.CollisionStage;
import com.gallevo.sdk.engine.MockSdkImpl;
import com.gallevo.sdk.engine.TaskRunner;
import com.gallevo.sdk.engine.GallevoImpl;
import com.gallevo.sdk.engine.GallevoImpl2;
import com.gallevo.sdk.manager.DriveInfoRegistry;
import com.gallevo.sdk.receiver.DriveEventDispatcher;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;

public abstract class GallevoBroadcastReceiver extends BroadcastReceiver {

  public GallevoBroadcastReceiver() { }

  public abstract void onDriveStart(Context context, DriveStartInfo info);
  public abstract void onDriveEnd(Context context, EstimatedDriveInfo info);
  public abstract void onDriveResume(Context context, DriveResumeInfo info);
  public abstract void onDriveAnalyzed(Context context, AnalyzedDriveInfo info);
  public abstract void onAccident(Context context, AccidentInfo info);
  /**
   * Receives the two flags read from a settings broadcast, and is called only when both extras are
   * present.
   */
  public abstract void onGallevoSettingsConfigChanged(Context context, boolean collectSensorData,
                                                       boolean refineDriveDetectionWithGPS);

  // Default implementation for `onPotentialAccident` and leaves this as
  // an optional callback. Clients can override this to get the `PotentialAccident callback`
  public void onPotentialAccident(Context context, AccidentInfo info) { }

  /**
   * Being final, onReceive sends every broadcast through handleIntent and the timing and
   * forwarding step; subclasses change only the callbacks.
   */
  @Override
  public final void onReceive(Context context, Intent intent) {
    // A null intent is dropped before timing, so nothing is dispatched for it.
    if(intent == null) {
      return;
    }
    // The two timestamps bracket only handleIntent, so together they span the subclass's handling
    // of the event.
    long startTimestamp = SdkClock.getCurrentTime();
    boolean isSuccessfullyHandled = this.handleIntent(context, intent);
    // Only the drive-end and drive-analyzed branches return false, and only when their registry
    // lookup yields null; those intents are not forwarded. Every other action returns true and is
    // forwarded, including unknown actions and null payloads.
    if (!isSuccessfullyHandled) {
      return;
    }
    long endTimestamp = SdkClock.getCurrentTime();
    // The posted task uses the application context rather than the receiver's context, which
    // belongs to this onReceive call.
    final Context applicationContext = context.getApplicationContext();

    // Attach the callback timing to the intent and forward it
    TaskRunner.post(context, new Runnable() {
      @Override
      public void run() {
        // The extras are added inside the posted task, so the dispatcher sees the timestamps but
        // the subclass callback never does.
        intent.putExtra("public_callback_start_timestamp_key", startTimestamp);
        intent.putExtra("public_callback_end_timestamp_key", endTimestamp);
        DriveEventDispatcher.dispatchIntent(applicationContext, intent);
      }
    });
  }

  private boolean handleIntent(Context context, Intent intent) {
    if ("com.gallevo.sdk.drive_start".equals(intent.getAction())) {
      final DriveStartInfo info = "com.gallevo.sdk.drive_start".equals(intent.getAction()) ?
        (DriveStartInfo) intent.getParcelableExtra("data") : null;
      if (info != null) {
        SdkLogger.debug("GallevoBroadcastReceiver", "onHandleIntent", "Invoking onDriveStart");
        onDriveStart(context, info);
      } else {
        // A null payload is only logged, and the method still returns true, so the intent is
        // forwarded.
        SdkLogger.debug("GallevoBroadcastReceiver", "onHandleIntent", "DriveStartInfo is null");
      }
    } else if ("com.gallevo.sdk.drive_end".equals(intent.getAction())) {
      // Here the "data" extra is an id rather than the payload, with -1 used when it is absent;
      // the registry is queried by id, driver and TRIP_END, and a null result stops forwarding.
      EstimatedDriveInfo info = (EstimatedDriveInfo) DriveInfoRegistry.DriveInfoMap.get(
          intent.getLongExtra("data", -1),
          intent.getStringExtra("driver_id"),
          TripEventKind.TRIP_END);
      if (info != null) {
        SdkLogger.debug("GallevoBroadcastReceiver", "onHandleIntent",
                        "Invoking onDriveEnd for driveId: " + info.driveId);
        // onDriveEnd always receives a score of -1 with empty event ratings and tags; the mock
        // drive-end branch applies the same reset.
        info.score.gallevoScore = -1;
        info.eventRatings = new GallevoEventRatings();
        info.tags.clear();
        onDriveEnd(context, info);
      } else {
        SdkLogger.debug("GallevoBroadcastReceiver", "onHandleIntent", "DriveEndInfo is null");
        return false;
      }
    } else if ("com.gallevo.sdk.drive_analyzed".equals(intent.getAction())) {
      // This lookup uses TRIP_ANALYZED, and the result is passed on unchanged, unlike the
      // drive-end info.
      AnalyzedDriveInfo info = (AnalyzedDriveInfo) DriveInfoRegistry.DriveInfoMap.get(
          intent.getLongExtra("data", -1),
          intent.getStringExtra("driver_id"),
          TripEventKind.TRIP_ANALYZED);
      if (info != null) {
        SdkLogger.debug("GallevoBroadcastReceiver", "onHandleIntent",
                        "Invoking onDriveAnalyzed for driveId: " + info.driveId);
        onDriveAnalyzed(context, info);
      } else {
        SdkLogger.debug("GallevoBroadcastReceiver", "onHandleIntent", "DriveAnalyzedInfo is null");
        return false;
      }
    } else if ("com.gallevo.sdk.drive_resume".equals(intent.getAction())) {
      DriveResumeInfo info = "com.gallevo.sdk.drive_resume".equals(intent.getAction()) ?
          (DriveResumeInfo) intent.getParcelableExtra("data") : null;
      if (info != null) {
        SdkLogger.debug("GallevoBroadcastReceiver", "onHandleIntent",
            "Invoking onDriveResume");
        onDriveResume(context, info);
      } else {
        SdkLogger.debug("GallevoBroadcastReceiver", "onHandleIntent",
            "DriveResumeInfo is null");
      }
    } else if ("com.gallevo.sdk.accident".equals(intent.getAction())) {
      final AccidentInfo info = "com.gallevo.sdk.accident".equals(intent.getAction()) ?
        (AccidentInfo) intent.getParcelableExtra("data") : null;
      if (info != null) {
        // The first collision stage is reported as a potential accident
        boolean isFirstAccidentBroadcast = "com.gallevo.sdk.accident".equals(intent.getAction())  &&
          CollisionStage.fromCode(intent.getIntExtra("accident_callback_key", -1))
            == CollisionStage.FIRST;

        // A missing accident_callback_key reads as -1 before CollisionStage.fromCode; any stage
        // other than FIRST reaches onAccident.
        if (isFirstAccidentBroadcast) {
          SdkLogger.debug("GallevoBroadcastReceiver", "onHandleIntent", "Invoking onPotentialAccident");
          onPotentialAccident(context, info);
        } else {
          SdkLogger.debug("GallevoBroadcastReceiver", "onHandleIntent", "Invoking onAccident");
          onAccident(context, info);
        }
      } else {
        SdkLogger.debug("GallevoBroadcastReceiver", "onHandleIntent", "AccidentInfo is null");
      }
    } else if ("com.gallevo.sdk.settings".equals(intent.getAction())) {
      // Each flag is null when its extra is absent, and the refine-detection flag is carried in
      // the "warning" extra.
      Boolean collectSensorData = "com.gallevo.sdk.settings".equals(intent.getAction()) &&
          intent.hasExtra("data") ?
          intent.getBooleanExtra("data", false) : null;
      Boolean refineDriveDetection =
          "com.gallevo.sdk.settings".equals(intent.getAction()) &&
          intent.hasExtra("warning") ?
          intent.getBooleanExtra("warning",
              false) : null;
      // If either extra is missing, no callback runs, but the intent is still forwarded.
      if (collectSensorData != null && refineDriveDetection != null) {
        SdkLogger.debug("GallevoBroadcastReceiver", "onHandleIntent",
            "Invoking onGallevoSettingsConfigChanged");
        onGallevoSettingsConfigChanged(context, collectSensorData, refineDriveDetection);
      }
    } else if ("com.gallevo.sdk.mock_drive_start".equals(intent.getAction())) {
      // The mock branches read "mock_data" and return true whether or not the payload is present.
      final DriveStartInfo info =
          (DriveStartInfo) intent.getParcelableExtra("mock_data");
      if(info != null) {
        onDriveStart(context, info);
      }
      return true;
    } else if ("com.gallevo.sdk.mock_potential_accident".equals(intent.getAction())) {
      final AccidentInfo info =
          (AccidentInfo) intent.getParcelableExtra("mock_data");
      if(info != null) {
        onPotentialAccident(context, info);
      }
      return true;
    } else if ("com.gallevo.sdk.mock_accident".equals(intent.getAction())) {
    final AccidentInfo info =
        (AccidentInfo) intent.getParcelableExtra("mock_data");
      if(info != null) {
        onAccident(context, info);
      }
      return true;
    } else if ("com.gallevo.sdk.mock_drive_end".equals(intent.getAction())) {
      // This works only when the current SDK instance is a MockSdkImpl; otherwise no callback runs
      // and the intent is still forwarded.
      GallevoImpl2 gallevoImpl = GallevoImpl2.getCurrentInstance();
      if (gallevoImpl instanceof MockSdkImpl) {
        MockSdkImpl mockGallevoImpl = (MockSdkImpl) gallevoImpl;

        final EstimatedDriveInfo info = new EstimatedDriveInfo();
        mockGallevoImpl.copyDriveInto(info);

        // State is reset here only for an INVALID drive type; a valid drive keeps its state for
        // the mock drive-analyzed branch, which copies it and then resets.
        if (info.driveType == GallevoDriveType.INVALID) {
          mockGallevoImpl.reset();
        }

        info.score.gallevoScore = -1;
        info.eventRatings = new GallevoEventRatings();
        info.tags.clear();
        onDriveEnd(context, info);
      }
      return true;
    } else if ("com.gallevo.sdk.mock_drive_analyzed".equals(intent.getAction())) {
      GallevoImpl2 gallevoImpl = GallevoImpl2.getCurrentInstance();
      if (gallevoImpl instanceof MockSdkImpl) {
        MockSdkImpl mockGallevoImpl = (MockSdkImpl) gallevoImpl;

        final AnalyzedDriveInfo info = new AnalyzedDriveInfo();
        mockGallevoImpl.copyDriveInto(info);
        // reset runs after copyDriveInto, so the callback still receives the copied mock drive.
        mockGallevoImpl.reset();
        onDriveAnalyzed(context, info);
      }
      return true;
    }
    // Unrecognized actions reach this line and are forwarded like handled ones.
    return true;
  }
}
