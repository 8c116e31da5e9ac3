/*
 * Serves as the engine for a testing setup: most operations do nothing, return null or false, or
 * report UNSUPPORTED_OPERATION. Drive playback is the only real logic. beginPlayback stores a
 * drive and records the wall-clock start time and the waypoint timestamps. getCurrentDrive then
 * derives a position from the elapsed time, and copyDriveInto copies the stored drive out.
 * Detection mode, setup data and session ids are forwarded by reflection to a mock class looked up
 * by name, and every reflection failure is silently ignored. The preferences object obtained at
 * construction is shared by these methods.
 */
package com.gallevo.sdk.engine;

import android.content.Context;

import com.gallevo.sdk.ActiveDriveInfo;
import com.gallevo.sdk.DriveInfo;
import com.gallevo.sdk.LocationPointWithTimestamp;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.GallevoDriverAttributes;
import com.gallevo.sdk.GallevoErrorCode;
import com.gallevo.sdk.GallevoMockAccidentConfiguration;
import com.gallevo.sdk.GallevoOperationResult;
import com.gallevo.sdk.GallevoRegion;
import com.gallevo.sdk.GallevoVehicleInfo;
import com.gallevo.sdk.data.DeviceInfo;
import com.gallevo.sdk.data.feedback.EventFeedback;
import com.gallevo.sdk.data.feedback.TripFeedback;
import com.gallevo.sdk.manager.SettingsPolicy;
import com.gallevo.sdk.manager.DriveDetectionStateMonitor;
import com.gallevo.sdk.manager.DriveInfoHolder;
import com.gallevo.sdk.manager.GeofenceHandler;
import com.gallevo.sdk.data.Timestamped;
import com.gallevo.sdk.manager.TripEventLogger;
import com.gallevo.sdk.manager.TripLifecycle;
import com.gallevo.sdk.manager.TripManager;
import com.gallevo.sdk.manager.Scheduler;
import com.gallevo.sdk.manager.GallevoSettingsManager;
import com.gallevo.sdk.utilities.SdkClock;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MockSdkImpl extends GallevoImpl2 {
  private Context context;

  /**
   * Null when no playback is active; getCurrentDrive returns null in that case, and copyDriveInto
   * must not be called then.
   */
  private DriveInfo currentDrive;
  private double replayDuration;
  /**
   * Set to -1 by reset and to the clock time by beginPlayback.
   */
  private long driveStartMillis;
  private ArrayList<Long> waypointTimes;

  /**
   * Preferences singleton fetched once in the constructor; tearDown clears it, and the settings
   * manager and session id read from it.
   */
  private GallevoSharedPreferences components;

  private MockSdkImpl(Context context) {
    this.context = context;
    this.components = GallevoSharedPreferences.getInstance(context);
    // Starts with no playback, so replayDuration is 0 and the timeline branch in getCurrentDrive
    // is skipped.
    reset();
  }

  static GallevoImpl2 create(Context context) {
    MockSdkImpl instance = new MockSdkImpl(context);
    return instance;
  }

  public void reset() {
    currentDrive = null;
    waypointTimes = null;
    replayDuration = 0.0;
    driveStartMillis = -1;
  }

  @Override
  public void setListener(DriveInfoHolder listener) {

  }

  @Override
  public GallevoOperationResult setDriveDetectionMode(Context context, GallevoDriveDetectionMode gallevoDriveDetectionMode) {

    try {
      // If the mock class or any method is absent, the exception is swallowed and success is still
      // returned.
      Class<?> clazz = Class.forName("com.gallevo.sdk.testing.mockdrive.internal.GallevoMock");
      Method method1 = clazz.getMethod("getInstance");
      Object returnValue = method1.invoke(null);
      Method method2 = clazz.getMethod("setDriveDetectionMode", GallevoDriveDetectionMode.class);
      method2.invoke(returnValue, gallevoDriveDetectionMode);
    } catch (Exception e) {
      // Ignore
    }
    return GallevoOperationResult.createSuccess();
  }

  @Override

  public ActiveDriveInfo getCurrentDrive() {
    if (currentDrive == null) {
      return null;
    }
    ActiveDriveInfo active = new ActiveDriveInfo();


    active.trackingId = currentDrive.trackingId;
    active.driveId = currentDrive.driveId;
    active.startTimeMillis = currentDrive.startTimeMillis;
    // The current speed is taken from the drive's average speed, not from a per-waypoint value.
    active.currentSpeed = currentDrive.averageSpeed;
    active.sessionId = currentDrive.sessionId;
    // Defaults used when no timeline is available: no location and zero distance.
    active.currentLocation = null;
    active.distanceMeters = 0.0;
    // Because reset zeroes replayDuration in the same step that nulls waypointTimes, the size()
    // call is only reached after beginPlayback. An empty waypoint list also skips this block.
    if (replayDuration > 0 && waypointTimes.size() > 0) {
      // Elapsed milliseconds divided by the duration, then added to the drive's start time as an
      // offset into its waypoint timestamps.
      double progress = (SdkClock.getCurrentTime() - driveStartMillis) / replayDuration;
      // binarySearch returns the match index, or -(insertion point) - 1 when there is no exact
      // match.
      int index = Arrays.binarySearch(waypointTimes.toArray(), currentDrive.startTimeMillis + (long)progress);
      // Example: with times [1000, 2000, 3000] and key 2500, the search returns -3, giving index 2
      // and a distance of 2/3 of distanceMeters.
      if (index < 0)
        index = -(index + 1);
      // A key past the last timestamp yields index == size, which is clamped to the last waypoint.
      if (index == waypointTimes.size())
        index = index - 1;
      active.currentLocation = currentDrive.waypoints.get(index).location;
      active.distanceMeters = (double)(index) / (double)waypointTimes.size() * currentDrive.distanceMeters;
    }
    return active;
  }

  @Override
  public Context getContext() {
    return this.context;
  }

  @Override
  protected GallevoOperationResult startDriveInternal(Context context, String driveType) {
    return GallevoOperationResult.createError(
        GallevoErrorCode.UNSUPPORTED_OPERATION,
        "Operation not supported by GallevoSDK-testing library");
  }

  @Override
  protected GallevoOperationResult stopDrive(Context context) {
    return GallevoOperationResult.createError(
        GallevoErrorCode.UNSUPPORTED_OPERATION,
        "Operation not supported by GallevoSDK-testing library");
  }

  @Override
  public GallevoOperationResult tearDown(Context context) {
    // Clears stored preferences and nulls the inherited instance field before reporting success.
    this.components.clear();
    instance = null;
    return GallevoOperationResult.createSuccess();
  }

  @Override
  public void initialize() {
  }

  @Override
  public void setAssociatedVehicles(List<? extends GallevoVehicleInfo> vehicleInfo) {

  }

  @Override
  public GallevoSettingsManager getInsurancePeriod() {
    // Builds a new settings manager on each call, wrapping the shared preferences with two null
    // arguments.
    return new GallevoSettingsManager(this.components, null, null);
  }

  @Override
  public void onSetupComplete() {
    // Hands the mock, in order, the app receiver class, the notification provider class name, the
    // detection mode and the configuration. A single try covers the whole sequence, so the first
    // failure silently skips every later step.
    GallevoSharedPreferences components = this.components;
    Class<?> clazz = null;
    Object returnValue = null;
    try {
      clazz = Class.forName("com.gallevo.sdk.testing.mockdrive.internal.GallevoMock");
      Method method1 = clazz.getMethod("getInstance");
      returnValue = method1.invoke(null);
      Method method2 = clazz.getMethod("setAppBroadcastReceiver", Class.class);
      method2.invoke(returnValue, components.getAppIntentService());

      Method method3 = clazz.getMethod("setAppNotificationProvider", String.class);
      method3.invoke(method1.invoke(null), components.getNotificationProviderClass().getName());

      // Passing null as the context is harmless because setDriveDetectionMode never reads its
      // context.
      setDriveDetectionMode(null, components.getGallevoConfiguration().getGallevoDriveDetectionMode());

      GallevoConfiguration configuration = components.getGallevoConfiguration();
      Class<?> clazz1 = Class.forName("com.gallevo.sdk.testing.mockdrive.internal.GallevoMock");
      Method method11 = clazz1.getMethod("getInstance");
      Object returnValue1 = method11.invoke(null);
      Method method12 = clazz1.getMethod("setGallevoConfiguration", GallevoConfiguration.class);
      method12.invoke(returnValue1, configuration);

    } catch (Exception e) {
      // Ignore
    }

  }

  @Override
  protected GallevoOperationResult stopPeriod() {
    return GallevoOperationResult.createError(
        GallevoErrorCode.UNSUPPORTED_OPERATION,
        "Operation not supported by GallevoSDK-testing library");
  }

  @Override
  protected GallevoOperationResult triggerMockAccidentInternal(Context context, GallevoMockAccidentConfiguration mockAccidentConfiguration) {
    return GallevoOperationResult.createError(
        GallevoErrorCode.UNSUPPORTED_OPERATION,
        "Operation not supported by GallevoSDK-testing library");
  }

  @Override
  public GallevoSharedPreferences getPreferences() {
    return components;
  }

  @Override
  public List<String> getTripIds(String forHash) {
    // Returns null rather than an empty list, so callers must check for null.
    return null;
  }

  @Override
  protected void initializeSdk(String context, GallevoConfiguration configuration, String root, DeviceInfo os, String region) {

  }

  @Override
  public void startTracking() {

  }

  @Override
  public void pauseTracking() {

  }

  @Override
  public void resumeTracking() {

  }

  @Override
  public void recordMetric(int activity, DetectionState sdkState, String s, ActivityTransition activityTransition) {

  }

  @Override
  public void startService(Context context, int flags) {

  }

  @Override
  public void onStop() {

  }

  @Override
  public void onStart() {

  }

  /**
   * Starts playback. The duration is the denominator used in getCurrentDrive, and waypoint
   * timestamps are copied in list order, which must be ascending for the binary search there.
   */
  public void beginPlayback(DriveInfo info, double duration) {
    currentDrive = info;
    replayDuration = duration;
    driveStartMillis = SdkClock.getCurrentTime();
    waypointTimes = new ArrayList<Long>();
    for (LocationPointWithTimestamp p : info.waypoints) {
      waypointTimes.add(p.timestampMillis);
    }
  }

  /**
   * Requires an active playback, since currentDrive and its score are dereferenced. The tracking
   * id is cleared and the session id comes from preferences. events, waypoints and eventRatings
   * are assigned by reference, while tags is copied into a new ArrayList.
   */
  public void copyDriveInto(DriveInfo drive) {
    drive.trackingId = null;
    drive.sessionId = components.getSessionId();
    drive.averageSpeed = currentDrive.averageSpeed;
    drive.distanceMeters = currentDrive.distanceMeters;
    drive.driveId = currentDrive.driveId;
    drive.driveType = currentDrive.driveType;
    drive.endTimeMillis = currentDrive.endTimeMillis;
    drive.maxSpeed = currentDrive.maxSpeed;
    drive.phonePosition = currentDrive.phonePosition;
    drive.score.gallevoScore = currentDrive.score.gallevoScore;
    drive.events = currentDrive.events;
    drive.startTimeMillis = currentDrive.startTimeMillis;
    drive.userMode = currentDrive.userMode;
    drive.waypoints = currentDrive.waypoints;
    drive.eventRatings = currentDrive.eventRatings;
    drive.tags = new ArrayList<>(currentDrive.tags);
    drive.vehicleType = currentDrive.vehicleType;
  }

  @Override
  protected boolean setRegion(Context context, GallevoRegion gallevoRegion, boolean b) {
    // Always reports success without changing anything.
    return true;
  }

  @Override
  public void shutdown() {

  }

  @Override
  public boolean isRunning() {
    return false;
  }

  @Override
  public boolean isDriving() {
    return false;
  }

  @Override
  public void setDriverAttributes(GallevoDriverAttributes driverAttributes) {

  }

  @Override
  protected GallevoOperationResult addEventFeedbackInternal(EventFeedback eventFeedback) {
    return GallevoOperationResult.createError(
        GallevoErrorCode.UNSUPPORTED_OPERATION,
        "Operation not supported by GallevoSDK-testing library");

  }

  @Override
  protected GallevoOperationResult addTripFeedbackInternal(TripFeedback tripFeedback) {
    return GallevoOperationResult.createError(
        GallevoErrorCode.UNSUPPORTED_OPERATION,
        "Operation not supported by GallevoSDK-testing library");
  }

  @Override
  public DriveInfoHolder getManager() {
    return null;
  }

  @Override
  public TripLifecycle getLocationManager() {
    return null;
  }

  @Override
  public GeofenceHandler getHmsGeofenceManager() {
    return null;
  }

  @Override
  public Scheduler getDriveSessionManager() {
    return null;
  }

  @Override
  public TripManager getVehicleManager() {
    return null;
  }

  @Override
  public GeofenceHandler getGeofenceManager() {
    return null;
  }

  @Override
  public SettingsPolicy getHmsActivityDetector() {
    return null;
  }

  /**
   * Forwards the session id to the mock; any reflection failure is ignored.
   */
  @Override
  protected void startSessionInternal(String sessionId) {
    try {
      Class<?> clazz = Class.forName("com.gallevo.sdk.testing.mockdrive.internal.GallevoMock");
      Method method1 = clazz.getMethod("getInstance");
      Object returnValue = method1.invoke(null);
      Method method2 = clazz.getMethod("setSessionId", String.class);
      method2.invoke(returnValue, sessionId);
    } catch (Exception e) {
      // Ignore
    }
  }

  @Override
  public DriveDetectionStateMonitor getSettingsManager() {
    return null;
  }

  @Override
  public TripEventLogger getTripManager() {
    return null;
  }

  @Override
  public SettingsPolicy getActivityDetector() {
    return null;
  }

  @Override
  public DataStore getDataSink() {
    return null;
  }
}
