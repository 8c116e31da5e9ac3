/*
 * Holds user feedback on one detected drive event, identified by event and trip timestamps, with
 * falseEvent flagging it as wrong. The upload size is fixed at 32 bytes.
 */
package com.gallevo.sdk.data.feedback;

import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.engine.DriveEventType;

public class EventFeedback extends DataPoint {

  public long    eventTimestamp;
  public long    tripTimestamp;
  public DriveEventType eventType;
  public boolean falseEvent;

  @Override
  public int uploadSizeBytes() {
    return 32;
  }

  @Override
  public String toString() {
    return eventTimestamp + "@" + tripTimestamp + " " + eventType + " " + falseEvent;
  }
}
