package com.gallevo.sdk.utilities;

import java.util.LinkedList;
import java.util.NoSuchElementException;

public class SlidingWindow<T> {

  private int capacity;
  private LinkedList<T> points;
  private final Class<T> type;

  /**
   * Keeps only the newest capacity points; a capacity of zero or less leaves the window empty
   * after each add.
   */
  public SlidingWindow(int capacity, Class<T> classType) {
    this.capacity = capacity;
    this.type = classType;
    points = new LinkedList<T>();

  }

  /**
   * Adds the current point to the window of points (to track last n points)
   *
   * @param point the latest point
   */
  public synchronized void add(T point) {
    // Null points are dropped; the window does not change.
    if (point == null) {
      new IllegalStateException("Null datapoint: " + type.getName());
      return;
    }

    points.add(point);
    try {
      // The oldest points are removed from the head until the size fits.
      while (points.size() > capacity) {
        points.poll();
      }
    } catch (NoSuchElementException exception) {
      // should not happen
      SdkLogger.debug("SlidingPointsWindow",
                      "add",
                      "Illegal state: " + exception.getMessage());
    }
  }

  /**
   * Returns a copy of the list, so callers can read it outside this lock.
   */
  public synchronized LinkedList<T> getPoints() {
    return new LinkedList<T>(points);
  }
}
