/*
 * Runnable that hands a payload and trip to the owning PostTripAnalyzer's replayTrip on whatever
 * thread runs it, passing null in place of a zero-length array.
 */
package com.gallevo.sdk.engine;

import com.gallevo.sdk.data.Trip;

class PayloadDispatchTask implements Runnable {

    final PostTripAnalyzer owner;
    final byte[] bytes;
    final DataStore sdkContext;
    final Trip trip;

    PayloadDispatchTask(PostTripAnalyzer owner, byte[] bytes, DataStore sdkContext, Trip trip) {
        this.owner = owner;
        this.bytes = bytes;
        this.sdkContext = sdkContext;
        this.trip = trip;
    }

    @Override
    public void run() {
        // bytes must not be null, because its length is read first.
        if (bytes.length == 0) {
            // an empty payload is passed on as null
            owner.replayTrip(null, sdkContext, trip);
        } else {
            owner.replayTrip(bytes, sdkContext, trip);
        }
    }
}
