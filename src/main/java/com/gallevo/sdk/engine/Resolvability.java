/*
 * Two-valued enum whose integer codes, 0 and 1, are returned through IntValued.
 */
package com.gallevo.sdk.engine;

public enum Resolvability implements IntValued {
  Unresolvable(0),

  Resolvable(1);

  public final int value;

  Resolvability(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }
}
