/*
 * Abstract base for a trip-detection state. Every subclass must handle motion, GPS and timer
 * input; high-frequency GPS and screen taps are ignored unless overridden. Subclasses record
 * results through storeEvent, which writes to the DataStore passed in at construction.
 */
package com.gallevo.sdk.engine;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PhoneScreenTap;

public abstract class DetectionStateBase {
  protected DataStore dataSink;
  public final long startTime;
  protected boolean detecting;
  protected String reason;

  protected DetectionStateBase(
      DataStore dataSink, long startTime, boolean detecting, String reason) {
    this.dataSink = dataSink;
    this.startTime = startTime;
    this.detecting = detecting;
    this.reason = reason;
  }

  protected DetectionStateBase(
      DataStore dataSink, long startTime, boolean detecting) {
    this(dataSink, startTime, detecting, "");
  }

  public abstract void onMotion(Motion motion);
  public abstract void onGps(GPS gps);

  public void onHighFreqGps(HighFreqGps gps) {
    // Does nothing by default.
  }

  public void onScreenTap(PhoneScreenTap tap) {
    // Does nothing by default.
  }

  /**
   * Saves the event and then flags the store as dirty, so every stored event also marks the store
   * as changed.
   */
  protected void storeEvent(Event evt) {
    dataSink.save(evt);
    dataSink.setDirty(true);
  }

  public abstract void onTimer(long currentTime);

}
