package co.lorbemex.android.clean.util;

import co.lorbemex.android.common.util.NetworkUtils;
import co.lorbemex.android.libs.logging.Logger;

/**
 * Task to measure RTT (Round-Trip Time) to Google
 */
public final class LatencyProbe implements Runnable {

  final VoipAvailability availability;

  public LatencyProbe(final VoipAvailability availability) {
    this.availability = availability;
  }

  @Override
  public void run() {
    // Zero or negative means the measurement failed; such results are dropped so they never pull
    // the average down.
    final long rtt = NetworkUtils.measureLatency("google.com");
    if (rtt <= 0) {
      return;
    }

    // Count and sum change together under the lock isAvailable reads with.
    synchronized (availability.lock) {
      availability.latencyCount++;
      availability.latencySum += rtt;
      Logger.verbose("Average latency to Google: %f, count: %d",
              availability.latencySum / availability.latencyCount,
              availability.latencyCount);
    }
  }
}
