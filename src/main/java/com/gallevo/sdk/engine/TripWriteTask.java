/*
 * Wraps a trip replay as a Callable so it can be submitted as a task: call replays the stored trip
 * into the sink through PostTripAnalyzer, passing a null byte array, and returns null.
 */
package com.gallevo.sdk.engine;

import com.gallevo.sdk.data.Trip;

import java.util.concurrent.Callable;

/**
 * Task that replays a trip into a data store
 */

class TripWriteTask implements Callable<Object> {

  final PostTripAnalyzer writer;
  final DataStore sink;
  final Trip trip;

  TripWriteTask(PostTripAnalyzer writer, DataStore sink, Trip trip) {
    this.writer = writer;
    this.sink = sink;
    this.trip = trip;
  }

  @Override
  public Object call() {
    writer.replayTrip((byte[]) null, sink, trip);
    return null;
  }
}
