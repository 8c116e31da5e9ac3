/*
 * Keeps no fields; the constructor and synchronized update have empty bodies.
 */
package com.gallevo.sdk.engine;

public class StateHolder {

  public StateHolder(TripStateMachine stateMachine) {

  }

  public synchronized void update(int currentState) {

  }
}
