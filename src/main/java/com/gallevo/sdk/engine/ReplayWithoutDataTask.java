/*
 * Callable that replays a trip with no speed limit data and scoring off, by calling the owner's
 * replayData on whichever thread runs it.
 */
package com.gallevo.sdk.engine;

import com.gallevo.sdk.data.Trip;

import java.util.concurrent.Callable;

class ReplayWithoutDataTask implements Callable<Void> {
  final PostTripAnalyzer owner;
  final DataStore handler;
  final Trip trip;

  ReplayWithoutDataTask(PostTripAnalyzer owner, DataStore handler, Trip trip) {
    this.owner = owner;
    this.handler = handler;
    this.trip = trip;
  }

  @Override
  public Void call() {
    owner.replayData(handler, trip, null, false);
    return null;
  }
}
