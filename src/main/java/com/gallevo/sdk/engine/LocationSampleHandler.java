package com.gallevo.sdk.engine;

import android.location.Location;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.manager.dataprovider.LocationHandler;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkUtils;

/**
 * Turns each location update into a high-frequency GPS sample and saves it to the DataStore given
 * at construction.
 */
public final class LocationSampleHandler implements LocationHandler {

  final DataStore sink;

  LocationSampleHandler(DataStore dataStore) {
    this.sink = dataStore;
  }

  @Override
  public void processLocation(final Location location) {
    final GPS gps = SdkUtils.locationToGps(location);
    // The received-at timestamp is set from SdkClock at the moment the sample is processed.
    final GPS gpsToSave = new GPS.Builder(gps).
        setReceivedAtTimestamp(SdkClock.getCurrentTime()).
        build();
    final HighFreqGps highFreqGps = new HighFreqGps.Builder(gpsToSave).build();
    sink.save(highFreqGps);
  }

  /**
   * Stopping needs no cleanup, because the handler holds no state besides the sink.
   */
  @Override
  public void handleStop() {

  }
}
