/*
 * Receives detector callbacks from the cdetectorlib trip processor and turns them into stored SDK
 * data. Turns increment counters on the trip's PartialTrip, and trail points become TripTrail
 * rows. Accident and near-accident events are collected in memory and reported to the
 * TripProcessor, while all other events are saved to the DataStore. setTripProcessor must come
 * before any callback, and processTripStart before saveEvent, because it creates the accident list
 * and loads stored events used to skip duplicates. processTripEnd clears the duplicate map, the
 * cached partial trip and the last collision time.
 */
package com.gallevo.sdk.manager;

import com.gallevo.sdk.cdetectorlib.CEvent;
import com.gallevo.sdk.cdetectorlib.CTripProcessorCallbackIf;
import com.gallevo.sdk.cdetectorlib.CTripTrailPoint;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.TripTrail;
import com.gallevo.sdk.engine.DataStore;
import com.gallevo.sdk.engine.DriveEventType;
import com.gallevo.sdk.engine.GallevoImpl2;
import com.gallevo.sdk.utilities.EventUtils;
import com.gallevo.sdk.utilities.SdkClock;
import com.gallevo.sdk.utilities.SdkLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class JTripProcessorCallback extends CTripProcessorCallbackIf {

    private TripProcessor tripProcessor;
    private DataStore dataStore;

    private long tripStartTimestamp;
    private PartialTrip partialTrip;
    /**
     * Accident and near-accident events for the current trip, both those loaded at trip start and
     * those received live; replaced by a new list on each processTripStart.
     */
    private List<Event> accidentEvents;
    /**
     * Per detector id, the latest end timestamp of events already in the DataStore; null when none
     * were found or after processTripEnd.
     */
    private HashMap<String, Long> lastKnownTimestampForEventDetectors;

    /**
     * Latest accident timestamp seen, or -1 when there is none.
     */
    private long lastCollisionTimestamp = -1;

    private enum TurnDirection {
        LEFT,
        RIGHT
    }

    JTripProcessorCallback(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    /**
     * Returns a copy with accidentId added to the JSON data, hashed from the event time and the
     * driver id. If the data is not valid JSON, the original event is returned unchanged.
     */
    private Event appendAccidentIdToEvent(Event event) {
        try {
            String eventData = event.data;

            JSONObject eventDataJson = new JSONObject(eventData);
            eventDataJson.put("accidentId", EventUtils.hashAccidentId(event.timestamp,
                    GallevoImpl2.getCurrentInstance().getPreferences().getDriverId()));

            Event result = new Event.Builder(event)
                    .setData(eventDataJson.toString()).build();

            return result;
        } catch (JSONException ex) {
            SdkLogger.debug("JTripProcessorCallback", "appendAccidentIdToEvent", "Cannot add accidentId, "
                    + "error in event data json parsing");
            return event;
        }
    }

    private void maybeLogError(String errorMessage) {
        SdkLogger.debug("JTripProcessorCallback", "maybeLogError", errorMessage);
    }

    private void incrementLeftOrRightTurns(TurnDirection turnDirectionEnum) {
        // Turns in replay mode or outside a trip are ignored, so counts grow only during a live
        // trip in progress.
        if (tripProcessor.isReplayMode()) {
            SdkLogger.debug("JTripProcessorCallback", "incrementLeftOrRightTurns", "Trip Processor in replay mode, Ignoring any detected Turn");
            return;
        }
        if (!tripProcessor.isTripInProgress()) {
            maybeLogError("Left or Right turn detected without Trip start in TripProcessor");
            return;
        }

        // The cached PartialTrip is reloaded, keyed by tripStartTimestamp, when it is absent or
        // belongs to a different trip start.
        if (this.partialTrip == null || this.partialTrip.timestamp != tripStartTimestamp) {
            this.partialTrip = this.dataStore.get(PartialTrip.class,
                    this.tripStartTimestamp);
        }
        if (this.partialTrip == null) {
            maybeLogError("TripProcessor running without a partial trip in progress");
            return;
        }

        switch (turnDirectionEnum) {
            case LEFT:
                this.partialTrip.numLeftTurns += 1;
                break;
            case RIGHT:
                this.partialTrip.numRightTurns += 1;
                break;
        }

        // Saved after every increment, so the counters persist without waiting for the trip to
        // end.
        this.dataStore.save(this.partialTrip);
    }

    private Event getEventFromCEvent(CEvent cEvent) {
        DriveEventType jEventKind = EventUtils.toEventType(cEvent.getEventType());
        String detectorId = cEvent.getEventDetectorId();
        // Near-accidents are never opportunistic; other events are opportunistic when their
        // detector is enabled.
        boolean isOpportunistic = (jEventKind != DriveEventType.NearAccident) && this.tripProcessor.isDetectorEnabled(detectorId);
        return EventUtils.fromCEvent(cEvent, isOpportunistic);
    }

    private TripTrail getTripTrailFromCTripTrail(CTripTrailPoint cTripTrailPoint) {
        TripTrail tripTrail = new TripTrail();
        tripTrail.latitude = cTripTrailPoint.getLatitude();
        tripTrail.longitude = cTripTrailPoint.getLongitude();
        tripTrail.course = cTripTrailPoint.getCourse();
        tripTrail.isSpeedLimitPoint = cTripTrailPoint.isSpeedLimitMark();
        tripTrail.timestamp = cTripTrailPoint.getTimestamp();
        return tripTrail;
    }

    void setTripProcessor(TripProcessor tripProcessor) {
        this.tripProcessor = tripProcessor;
    }

    public List<Event> getAccidentEvents() {
        return accidentEvents;
    }

    public long getLastCollisionTimestamp() {
        return lastCollisionTimestamp;
    }

    @Override
    public void leftTurnDetected(String detectorId) {
        if (this.tripProcessor.isDetectorEnabled(detectorId)) {
            incrementLeftOrRightTurns(TurnDirection.LEFT);
        }
    }

    @Override
    public void rightTurnDetected(String detectorId) {
        if (this.tripProcessor.isDetectorEnabled(detectorId)) {
            incrementLeftOrRightTurns(TurnDirection.RIGHT);
        }
    }

    @Override
    public void saveEvent(CEvent cEvent) {
        if (!tripProcessor.isTripInProgress()) {
            maybeLogError("Event callback without any active trip");
            return;
        }

        // Skip events already recorded in the db for this detector
        if (lastKnownTimestampForEventDetectors != null) {
            String eventDetectorId = cEvent.getEventDetectorId();
            if (lastKnownTimestampForEventDetectors.containsKey(eventDetectorId)) {
                if (lastKnownTimestampForEventDetectors.get(eventDetectorId) >= cEvent.getTimestamp()) {
                    return;
                }
            }
        }

        Event event = getEventFromCEvent(cEvent);

        SdkLogger.debug("JTripProcessorCallback", "saveEvent", "Event callback from clib: " + event.toString());

        if (event.eventType == DriveEventType.Accident) {
            this.lastCollisionTimestamp = Math.max(this.lastCollisionTimestamp, event.timestamp);
        }

        // Accidents go to memory and the TripProcessor, not the DataStore. The list keeps the
        // event without accidentId, while the reported copy carries it.
        if (event.eventType == DriveEventType.Accident || event.eventType == DriveEventType.NearAccident) {
            this.accidentEvents.add(event);
            Event eventClone = appendAccidentIdToEvent(event);
            tripProcessor.reportAccidentEvent(eventClone);
        } else {
            this.dataStore.save(event);
            // Other events are saved, and the store is flagged as having pending events.
            this.dataStore.setEventsPending(true);
        }
    }

    @Override
    public void walkingDetected(long watchDogId) {
        if (!tripProcessor.isTripInProgress()) {
            maybeLogError("Trip trail callback without any active trip");
            return;
        }

        tripProcessor.setWalking(true);
    }

    @Override
    public void walkingStopped(long watchDogId) {
        if (!tripProcessor.isTripInProgress()) {
            maybeLogError("Trip trail callback without any active trip");
            return;
        }

        tripProcessor.setWalking(false);
    }

    @Override
    public void saveTripTrailPoint(CTripTrailPoint cTripTrailPoint) {
        if (!tripProcessor.isTripInProgress()) {
            maybeLogError("Trip trail callback without any active trip");
            return;
        }

        TripTrail tripTrail = getTripTrailFromCTripTrail(cTripTrailPoint);
        this.dataStore.save(tripTrail);
    }

    void processTripStart(long timestamp) {
        this.tripStartTimestamp = timestamp;
        this.accidentEvents = new ArrayList<Event>();

        // Loads events from the trip start to now, so events already stored for this trip rebuild
        // the accident list and the duplicate filter.
        ArrayList<Event> events = this.dataStore.queryEvents(timestamp, SdkClock.getCurrentTime(), -1, false);
        SdkLogger.debug("JTripProcessorCallback", "processTripStart", "No. of events found in db: " + events.size());

        // With no stored events the map is left as it was, null after processTripEnd, so no events
        // are filtered.
        if (events.isEmpty()) {
            return;
        }

        this.lastKnownTimestampForEventDetectors = new HashMap<String, Long>(4);

        for (Event event : events) {
            long eventTimestamp = event.timestampEnd;
            String eventDetectorId = event.eventDetectorId;

            if (event.eventType == DriveEventType.Accident) {
                this.lastCollisionTimestamp = Math.max(this.lastCollisionTimestamp, event.timestamp);
            }

            if (event.eventType == DriveEventType.Accident || event.eventType == DriveEventType.NearAccident) {
                this.accidentEvents.add(event);
            }

            Long lastKnownTimestamp = this.lastKnownTimestampForEventDetectors.get(eventDetectorId);
            // Keeps the maximum end timestamp per detector; ends of 3000 then 2000 leave 3000.
            this.lastKnownTimestampForEventDetectors.put(eventDetectorId,
                    lastKnownTimestamp == null ? eventTimestamp : Math.max(lastKnownTimestamp, eventTimestamp)
            );
        }
    }

    void processTripEnd() {
        this.lastKnownTimestampForEventDetectors = null;
        this.partialTrip = null;
        this.lastCollisionTimestamp = -1;
    }
}
