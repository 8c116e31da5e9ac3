/*
 * Stores mixed values in one map by string key, and each typed getter casts the stored object.
 */
package com.gallevo.sdk.engine;

import java.util.HashMap;

/** Represents a Key-value map. Okay Key just has to be a String. */
public class PropertyBag {
  private HashMap<String, Object> values;

  public PropertyBag() {
    values = new HashMap<>();
  }

  public void putString(String key, String value) {
    values.put(key, value);
  }

  public Long getLong(String key) {
    // A missing key returns null. A value stored with putInt is boxed as Integer, so reading it
    // here throws ClassCastException.
    return (Long) values.get(key);
  }

  public Object getObject(String key) {
    return values.get(key);
  }

  public String getString(String key) {
    return (String) values.get(key);
  }

  public void putLong(String key, long value) {
    values.put(key, value);
  }

  public void putInt(String key, int i) {
    values.put(key, i);
  }

  public Integer getInteger(String key) {
    return (Integer) values.get(key);
  }

  public void putObject(String key, Object value) {
    values.put(key, value);
  }
}
