package com.gallevo.sdk.utilities;

import android.os.SystemClock;

import java.util.Date;

public class SdkClock {

  private static EpochClock clock = new ElapsedClock();

  public interface EpochClock {
  }

  /**
   * Returns the current epoch time in milliseconds, derived from the time elapsed since boot.
   *
   * @return
   */
  public static long getCurrentTime() {
    // The cast holds because clock is only ever assigned an ElapsedClock.
    return ((ElapsedClock) clock).getCurrentTime();
  }

  // no-op for the current clock
  public static void resetClock(long presumableWallClockMillis) {
  }


  /**
   * Converts a time elapsed since boot to epoch time.
   * @return
   */
  public static long toWallClock(long bootTime) {
    return ((ElapsedClock) clock).toWallClock(bootTime);
  }


  private static class ElapsedClock implements EpochClock {
    private final static long wallStartMillis;
    private final static long elapsedStartMillis;

    static {
      // The wall time is captured once at class load; later time follows the monotonic elapsed
      // clock. Example: start wall 1000000, elapsed start 5000, elapsed now 8000 gives 1003000.
      wallStartMillis = new Date().getTime();
      elapsedStartMillis = SystemClock.elapsedRealtime();
    }

    public long getCurrentTime() {
      long uptime = SystemClock.elapsedRealtime();
      return wallStartMillis + (uptime - elapsedStartMillis);
    }

    /**
     * bootTime must be on the SystemClock.elapsedRealtime timebase.
     */
    public long toWallClock(long bootTime) {
      return wallStartMillis + (bootTime - elapsedStartMillis);
    }
  }
}
