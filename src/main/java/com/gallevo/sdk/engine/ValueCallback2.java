/*
 * Single-method callback that receives one value of type T.
 */
package com.gallevo.sdk.engine;

public interface ValueCallback2<T> {
  void onValue(T value);
}
