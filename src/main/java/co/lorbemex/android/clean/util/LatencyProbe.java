package co.lorbemex.android.clean.util;

import android.net.Uri;

import co.lorbemex.android.internal.ServiceLocator;

import co.lorbemex.android.common.util.NetworkUtils;
import co.lorbemex.android.libs.logging.Logger;

/**
 * Task to measure RTT (Round-Trip Time) to the support API server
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
    final long rtt = NetworkUtils.measureLatency(apiHost());
    if (rtt <= 0) {
      return;
    }

    // Count and sum change together under the lock isAvailable reads with.
    synchronized (availability.lock) {
      availability.latencyCount++;
      availability.latencySum += rtt;
      Logger.verbose("Average latency to the API server: %f, count: %d",
              availability.latencySum / availability.latencyCount,
              availability.latencyCount);
    }
  }

  /** The API server's host and port: the latency that matters is the one to the support server. */
  private static String apiHost() {
    Uri uri = Uri.parse(ServiceLocator.getConfig().baseUrl);
    return uri.getPort() > 0 ? uri.getHost() + ":" + uri.getPort() : uri.getHost();
  }
}
