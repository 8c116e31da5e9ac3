/*
 * Holds user feedback on a trip's transport mode and traveler role, keyed by trip timestamp, with
 * falseTrip flagging it as wrong. The upload size is fixed at 28 bytes.
 */
package com.gallevo.sdk.data.feedback;

import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.engine.DriverRole;
import com.gallevo.sdk.engine.TransportMode;

public class TripFeedback extends DataPoint {

  public long          tripTimestamp;
  public TransportMode transportationMode;
  public DriverRole    travelerMode;
  public boolean       falseTrip;

  @Override
  public int uploadSizeBytes() {
    return 28;
  }

  @Override
  public String toString() {
    // Gives the timestamp and mode, adding a slash and the role only when travelerMode is set;
    // falseTrip is not shown.
    String message = tripTimestamp + " - " + transportationMode;
    if (travelerMode != null) {
      message += "/" + travelerMode;
    }
    return message;
  }

}
