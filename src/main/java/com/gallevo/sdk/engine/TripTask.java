/*
 * A Callable that, when run, replays one trip's stored data through its PostTripAnalyzer with null
 * and false as the remaining arguments, and returns null.
 */
package com.gallevo.sdk.engine;

import com.gallevo.sdk.data.Trip;

import java.util.concurrent.Callable;

class TripTask implements Callable {
    final PostTripAnalyzer owner;
    final DataStore session;
    final Trip trip;

    TripTask(PostTripAnalyzer parent, DataStore store, Trip t) {
        owner = parent;
        session = store;
        trip = t;
    }

    @Override
    public Object call() {
        owner.replayData(session, trip, null, false);
        return null;
    }
}
