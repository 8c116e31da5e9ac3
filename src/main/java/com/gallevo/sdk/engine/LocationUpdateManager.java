/*
 * Requests fused location updates from Google Play services at a fixed interval and hands each
 * accepted fix to a GpsListener. The high-frequency factory uses 500 ms and saves every fix as
 * HighFreqGps. The default factory uses one second and routes fixes through a GpsStreamFilter,
 * saving only its snapshots. onLocationStarted and onLocationStopping register and remove this
 * object with the fused API. onLocationChanged drops fixes that arrive out of order, carry a
 * future time or are more than two seconds old.
 */
package com.gallevo.sdk.engine;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.TimeConstants;
import com.gallevo.sdk.manager.LocationManager2;
import com.gallevo.sdk.utilities.GpsStreamFilter;
import com.gallevo.sdk.utilities.LocationSnapshot;
import com.gallevo.sdk.utilities.PlayApiHelper;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;
import com.gallevo.sdk.utilities.SdkUtils;

import java.util.Locale;

public class LocationUpdateManager extends LocationManager2 implements LocationListener {

  private LocationRequest locationRequest;
  /**
   * Wall-clock time of the last accepted fix; it starts at 0, so the first fix always passes the
   * ordering check.
   */
  private long lastLocationTimestamp;
  private GpsListener listener;

  private LocationUpdateManager(Context context, GpsListener listener, long intervalMillis) {
    super(context);
    this.listener = listener;
    locationRequest = createLocationRequest(intervalMillis);
  }

  public static LocationUpdateManager createHighFrequency(
      Context context,
      final DataStore store) {
    GpsListener listener = new GpsListener() {
      @Override
      public void onGpsUpdate(GPS gps) {
        HighFreqGps highFreqGps = new HighFreqGps.Builder(gps).build();
        store.save(highFreqGps);
      }

      @Override
      public void handleStop() {
      }
    };
    // Both the interval and the fastest interval are 500 ms.
    return new LocationUpdateManager(context, listener, 500L);
  }

  public static LocationUpdateManager createDefault(
      Context context,
      final DataStore store) {
    GpsListener listener = new GpsListener() {
      // The filter lives in this listener instance and keeps its window state across fixes until
      // handleStop resets it.
      private GpsStreamFilter filter = new GpsStreamFilter(
          new GpsStreamFilter.Listener() {
            @Override
            public void onSnapshot(LocationSnapshot snapshot, boolean isDrivingSpeed) {
              GPS point = SdkUtils.toGps(snapshot);
              SdkLogger.verbose("LocationUpdateManager$1$1", "processEstimatedSpeed", String.format(
                  Locale.US,
                  "ts=%d, lat=%f, lon=%f, rSpeed=%f, smLat=%f, smLon=%f, estSpeed=%f",
                  point.timestamp,
                  point.latitude,
                  point.longitude,
                  point.rawSpeed,
                  point.smoothedLatitude,
                  point.smoothedLongitude,
                  point.estimatedSpeed));
              store.save(point);
            }
          });

      @Override
      public void onGpsUpdate(GPS gps) {
        filter.addPoint(gps);
      }

      @Override
      public void handleStop() {
        // Clears the filter's windows on stop, so fixes after a later start are not combined with
        // earlier ones.
        filter.resetWindows();
      }
    };
    return new LocationUpdateManager(context, listener, TimeConstants.getOneSecondMillis());
  }

  @Override
  public boolean startLocationUpdates(Context context) {
    return resetAndStart();
  }

  @Override
  protected void onConnectionChanged() {
  }

  @Override
  protected void onLocationStopping() {
    // The listener is told first, so its state is reset even when there is no API client to remove
    // updates from.
    listener.handleStop();
    if (apiClient == null) {
      String message = "IllegalState: GoogleApiClient null when stopping location updates";
      SdkLogger.debug("LocationUpdateManager", "handleStop", message);
      new RuntimeException(message);
      return;
    }
    PlayApiHelper.logOnFailure(
        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this),
        "LocationUpdateManager:removeLocationUpdates");
    SdkLogger.debug("LocationUpdateManager", "handleStop", "Stopped location updates");
  }

  @Override
  public void onLocationChanged(Location location) {
    SdkUtils.assertOnMainLooper();
    if (!connected) {
      return;
    }
    // Elapsed-realtime nanoseconds are divided by 1,000,000 to get milliseconds since boot, then
    // mapped to wall-clock time so they can be compared with getCurrentTime.
    long timestamp = SdkClock.toWallClock(location.getElapsedRealtimeNanos() / 1000000);
    long currentTime = SdkClock.getCurrentTime();
    long latencyMillis = currentTime - timestamp;

    // sanity checks
    boolean outOfOrder = timestamp < lastLocationTimestamp;
    boolean inTheFuture = timestamp > currentTime;
    // Example: a fix stamped 2,500 ms before now has a latency of 2,500, which exceeds 2,000, so
    // it is dropped.
    boolean tooStale = latencyMillis > 2000L;
    if (!outOfOrder && !inTheFuture && !tooStale) {
      // Only accepted fixes move the watermark, so a rejected fix cannot block later valid ones.
      lastLocationTimestamp = timestamp;
    } else {
      return;
    }
    GPS gps = new GPS.Builder(SdkUtils.locationToGps(location))
        .setReceivedAtTimestamp(SdkClock.getCurrentTime()).build();
    listener.onGpsUpdate(gps);
    SdkLogger.verbose("LocationUpdateManager", "onLocationChanged", location.toString());
  }

  @Override
  protected void onLocationStarted() {
    LocationRequest locationRequest = this.locationRequest;
    SdkLogger.debug("LocationUpdateManager", "handleStart",
        "Location request interval " + locationRequest.getInterval() + ", fastest " +
        locationRequest.getFastestInterval() + " power=" + locationRequest.getPriority());

    if (apiClient == null) {
      String message = "IllegalState: GoogleApiClient null when starting location updates";
      SdkLogger.debug("LocationUpdateManager", "handleStart", message);
      new RuntimeException(message);
      return;
    }
    // Callbacks are delivered on the TaskRunner looper, with this object as the listener.
    PlayApiHelper.logOnFailure(
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this,
              TaskRunner.getLooper()),
        "LocationUpdateManager:requestLocationUpdates");
  }

  @Override
  public void teardownLocationUpdates(Context context) {
    teardown();
  }

  @Override
  public void setIntervalMillis(long intervalMillis) {
    // Built the same way as createLocationRequest, so only the interval can differ from the
    // current request.
    LocationRequest pendingRequest = new LocationRequest()
        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        .setInterval(intervalMillis)
        .setFastestInterval(intervalMillis);

    // With no API client the method returns before storing the request, so the new interval is not
    // kept.
    if (apiClient == null) {
      return;
    }

    // Priority and fastest interval are always set the same way, so comparing the interval is
    // enough to detect a change.
    if (pendingRequest.getInterval() == locationRequest.getInterval()) {
      return;
    }

    // While connected, updates are stopped and restarted to apply the new request. Otherwise the
    // request is only stored, and onLocationStarted uses it on the next start.
    if (apiClient.isConnected()) {
      requestStop();
      locationRequest = pendingRequest;
      resetAndStart();
    } else {
      locationRequest = pendingRequest;
    }
  }

  @Override
  public void stopLocationUpdates(Context context) {
    requestStop();
  }

  private static LocationRequest createLocationRequest(long intervalMillis) {
    return new LocationRequest()
        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        .setInterval(intervalMillis)
        .setFastestInterval(intervalMillis);
  }

}
