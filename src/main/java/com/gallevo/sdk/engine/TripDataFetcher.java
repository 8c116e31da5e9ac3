package com.gallevo.sdk.engine;

import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripSummary;
import com.gallevo.sdk.utilities.DataTypeRegistry;
import com.gallevo.sdk.utilities.SdkUtils;
import com.gallevo.sdk.utilities.TimeRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fetches trip data from the DataStore. Provides methods to fetch data for specified time range or
 * for specified time intervals.
 */
public class TripDataFetcher {

  private final DataStore dataStore;
  private final SdkConfig config;

  public TripDataFetcher(DataStore dataStore, SdkConfig config) {
    this.dataStore = dataStore;
    this.config = config;
  }

  /**
   * Fetches data points for the specified time range and data type. If the data type is either
   * TripSummary or Trip, analyzed trips are fetched and this method builds TripSummary from them.
   *
   * @return a list of data points corresponding to specified time range and type
   */
  public List<? extends DataPoint> fetchData(DataType type, long from, long to, int maxCount) {
    // Trips are expected in state order: collection stops at the first trip not yet analyzed, so
    // later analyzed trips are left out.
    if (type == DataType.TripSummary || type == DataType.Trip) {
      ArrayList<TripSummary> tripSummaries = new ArrayList<>();
      for (Trip trip : dataStore.query(Trip.class, from, to, maxCount)) {
        if (trip.state == Trip.TripState.ANALYZED) {
          // Build TripSummary from Trip and collect trip summaries in a list
          TripSummary tripSummary = SdkUtils.buildTripSummary(trip, dataStore);
          tripSummary.summaryOnly = Boolean.TRUE.equals(config.upload.summaryOnly);
          // Copies experimentId as is, null included.
          tripSummary.experimentId = config.experimentId == null ? null : config.experimentId;
          tripSummaries.add(tripSummary);

        } else {
          break;
        }
      }
      return tripSummaries;
    } else if (isHighFreqGpsEnabled(type)) {
      //Note: if highfreqgps is enabled, type can only by DataType.GPS
      return dataStore.query(HighFreqGps.class, from, to, maxCount);
    } else if (DataTypeRegistry.toDataClass(type) != null) {
      return dataStore.query(DataTypeRegistry.toDataClass(type), from, to, maxCount);
    } else {
      // The exception is created but not thrown; unknown types just yield an empty list.
      new IllegalStateException("Unable to fetch data points of unknown type: " + type.name());
      return Collections.emptyList();
    }
  }

  /** Fetches data points for the specified type and list of time intervals */
  public List<? extends DataPoint> fetchDataForIntervals(
      DataType type,
      List<TimeRange> timeIntervals
  ) {
    List<DataPoint> result;
    Class dataClass = DataTypeRegistry.toDataClass(type);
    if (isHighFreqGpsEnabled(type)) {
      //Note: if highfreqgps is enabled, type can only by DataType.GPS
      dataClass = HighFreqGps.class;
    }

    if (dataClass != null) {
      result = new ArrayList<>();
      int pointsCount = 0;
      // Totals at most 10,000 points over all intervals; each query asks only for what is left,
      // e.g. after 9,000 points the next asks for 1,000.
      for (TimeRange timeRange : timeIntervals) {
        // An interrupt drops partial results and returns an empty list.
        if (Thread.interrupted()) {
          return Collections.emptyList();
        }
        ArrayList<? extends DataPoint> points =
            dataStore.query(dataClass, timeRange.start, timeRange.end, 10000 - pointsCount);
        result.addAll(points);
        pointsCount += points.size();
        if (pointsCount >= 10000) {
          break;
        }
      }
    } else {
      result = Collections.emptyList();
    }
    return result;
  }

  private boolean isHighFreqGpsEnabled(DataType type) {
    // Only GPS is redirected, and only when highFreqGpsEnabled is exactly TRUE; null counts as
    // off.
    return DataType.GPS.equals(type) && Boolean.TRUE.equals(config.misc.enableHighFreqGpsAndroid);
  }
}
