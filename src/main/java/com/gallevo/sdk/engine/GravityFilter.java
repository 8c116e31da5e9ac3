/*
 * Smooths three-axis gravity readings by keeping a 29-sample sliding window per axis and combining
 * each window with a symmetric weight table, then rescales the smoothed vector to the length of
 * SensorManager.GRAVITY_EARTH. Each filterGravity call adds one sample to every axis and returns
 * null until the x window holds 29 points. The windows and lastTimeMs are shared state: a gap of
 * more than 5 s after the last returned value replaces all three windows.
 */
package com.gallevo.sdk.engine;

import android.hardware.SensorManager;

import com.gallevo.sdk.utilities.SlidingWindow;

/**
 * Smooths gravity readings with a symmetric FIR filter and scales the result to standard gravity.
 */
public class GravityFilter {

  /**
   * Entry i equals entry 28 - i, with index 14 as the single centre weight, so the loop below
   * reads only the first 15 weights and applies each one to a pair of samples.
   */
  private static final float[] SMOOTHING_WEIGHTS = {
      -0.005104F, -0.0064924F, -0.0089983F, -0.0104089F, -0.009615F,
      -0.0055349F, 0.0026414F, 0.0152066F,  0.0317737F,  0.0512001F,
      0.0717052F,  0.0910687F,  0.1069919F, 0.1174646F,  0.1211156F,
      0.1174646F,  0.1069919F,  0.0910687F, 0.0717052F,  0.0512001F,
      0.0317737F,  0.0152066F,  0.0026414F, -0.0055349F, -0.009615F,
      -0.0104089F, -0.0089983F, -0.0064924F, -0.005104F
  };

  private long lastTimeMs = -1;
  private SlidingWindow<Float> xWindow;
  private SlidingWindow<Float> yWindow;
  private SlidingWindow<Float> zWindow;
  /**
   * Must equal the length of SMOOTHING_WEIGHTS, because the loop indexes the weights and the
   * windows with the same positions.
   */
  private static final int GRAVITY_WINDOW_SIZE = 29;

  public GravityFilter() {
    resetWindows();
  }

  private void resetWindows() {
    xWindow  = new SlidingWindow<>(GRAVITY_WINDOW_SIZE, Float.class);
    yWindow  = new SlidingWindow<>(GRAVITY_WINDOW_SIZE, Float.class);
    zWindow  = new SlidingWindow<>(GRAVITY_WINDOW_SIZE, Float.class);
  }

  public float[] filterGravity(float[] gravity, long gravityTimeMs) {
    // A gap of more than 5 s since the last output clears the windows, so old samples are not
    // mixed with new ones. lastTimeMs is cleared on a reset and set again when a value is returned.
    if ((lastTimeMs != -1) && (gravityTimeMs - lastTimeMs > 5000)) {
      resetWindows();
      lastTimeMs = -1;
    }

    // An array of any other length adds nothing and returns null, though a reset for a long gap
    // may already have happened above.
    if (gravity.length == 3) {
      xWindow.add(gravity[0]);
      yWindow.add(gravity[1]);
      zWindow.add(gravity[2]);

      // Only the x window is checked: every accepted call adds to all three windows, so their
      // sizes stay equal.
      if (xWindow.getPoints().size() < GRAVITY_WINDOW_SIZE) {
        return null;
      } else {
        float filteredX = 0f;
        float filteredY = 0f;
        float filteredZ = 0f;

        final int last = GRAVITY_WINDOW_SIZE - 1;
        // i runs from 0 to 14 and j = 28 - i, so i = 0 weights the first and last points together
        // and i = 14 reaches j = 14, where the centre sample is counted once.
        for (int i = 0; i <= (GRAVITY_WINDOW_SIZE - 1) / 2; i++) {
          final int j = last - i;
          float g = SMOOTHING_WEIGHTS[i];
          if (i == j) {
            filteredX += g * xWindow.getPoints().get(i);
            filteredY += g * yWindow.getPoints().get(i);
            filteredZ += g * zWindow.getPoints().get(i);
          } else {
            filteredX += g * (xWindow.getPoints().get(i) + xWindow.getPoints().get(j));
            filteredY += g * (yWindow.getPoints().get(i) + yWindow.getPoints().get(j));
            filteredZ += g * (zWindow.getPoints().get(i) + zWindow.getPoints().get(j));
          }
        }

        // Dividing each component by this length and multiplying by standard gravity keeps the
        // smoothed direction but makes the vector length exactly GRAVITY_EARTH.
        float norm = (float) Math.sqrt(
            filteredX * filteredX
                + filteredY * filteredY
                + filteredZ * filteredZ);

        float g = SensorManager.GRAVITY_EARTH;
        // Set only when a value is returned, so the 5 s gap check measures from the last output
        // and not from the last input.
        lastTimeMs = gravityTimeMs;
        return new float[] {
            filteredX * g / norm,
            filteredY * g / norm,
            filteredZ * g / norm
        };
      }
    }
    return null;
  }
}
