/*
 * Copies an SDK Event into the native detector library's CEvent through the inherited setters, so
 * the native side gets the same timestamps, coordinates, detector id, type and severity.
 */
package com.gallevo.sdk.cpp;

import com.gallevo.sdk.cdetectorlib.CEvent;
import com.gallevo.sdk.cdetectorlib.EventType;
import com.gallevo.sdk.cdetectorlib.Level;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.utilities.EventUtils;

public class EventAdapter extends CEvent {
  public EventAdapter(Event event) {
    super();
    setTimestamp(event.timestamp);
    setTimestampEnd(event.timestampEnd);
    // Null data is skipped, so the CEvent keeps whatever its constructor set.
    if (event.data != null) {
      setData(event.data);
    }
    setEventDetectorId(event.eventDetectorId);
    EventType eventType = EventUtils.toCEventType(event.eventType);
    // If the converter cannot map the type and returns null, the event is sent as Unknown.
    setEventType(eventType != null ? eventType : EventType.Unknown);

    setLatitudeStart(event.latitudeStart);
    setLongitudeStart(event.longitudeStart);
    setLatitudeEnd(event.latitudeEnd);
    setLongitudeEnd(event.longitudeEnd);
    setSeverity(Level.fromValue(event.severity));
  }
}
