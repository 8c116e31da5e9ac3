/*
 * Answers the native detector's data requests from the Java DataStore. Each call queries stored
 * rows for a time range, wraps every row in an adapter and appends it to a native list.
 */
package com.gallevo.sdk.cpp;

import com.gallevo.sdk.cdetectorlib.CDataSourceIf;
import com.gallevo.sdk.cdetectorlib.CGpsList;
import com.gallevo.sdk.cdetectorlib.CMotionList;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.engine.DataStore;

import java.util.List;

public class JDataSource extends CDataSourceIf {
  private DataStore dataStore;

  public JDataSource(DataStore dataStore) {
    this.dataStore = dataStore;
  }

  /**
   * Passes the range and limit to the store and picks ascending or descending order from isAsc.
   * Each HighFreqGps row goes through GpsAdapter, which accepts it as a GPS, and an empty result
   * gives an empty CGpsList.
   */
  @Override
  public CGpsList getGps(long startTs, long endTs, boolean isAsc, int limit) {
    // Order of args for query(): classType, startTimestamp,
    // endTimestamp, limit, sortOrder
    List<HighFreqGps> gpsForCPP = dataStore.query(HighFreqGps.class, startTs, endTs, limit,
            isAsc ? DataStore.SortOrder.ASC : DataStore.SortOrder.DESC);
    CGpsList gpsForCPP_ = new CGpsList();
    // Sizing the native list to the row count up front avoids regrowing it while appending.
    gpsForCPP_.reserve(gpsForCPP.size());
    for (HighFreqGps gps : gpsForCPP) {
      gpsForCPP_.appendGps(new GpsAdapter(gps));
    }
    return gpsForCPP_;
  }

  /**
   * Follows the same flow as getGps, but reads Motion rows and wraps each one in MotionAdapter.
   */
  @Override
  public CMotionList getMotion(long startTs, long endTs, boolean isAsc, int limit) {
    List<Motion> motionForCPP = dataStore.query(Motion.class, startTs, endTs, limit,
            isAsc ? DataStore.SortOrder.ASC : DataStore.SortOrder.DESC);
    CMotionList motionForCPP_ = new CMotionList();
    motionForCPP_.reserve(motionForCPP.size());
    for (Motion motion : motionForCPP) {
      motionForCPP_.addMotion(new MotionAdapter(motion));
    }
    return motionForCPP_;
  }
}
