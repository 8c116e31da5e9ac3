/*
 * Marks whether a model ran on the client (1) or the server (2), with the number exposed through
 * getValue.
 */
package com.gallevo.sdk.engine;

public enum ModelEnvironment implements IntValued {
  Client(1),
  Server(2);

  final public int value;

  ModelEnvironment(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }
}
