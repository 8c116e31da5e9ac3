package co.lorbemex.android.clean.util;

/**
 * Task to start bandwidth test after making sure to get the ice token
 */
public final class BandwidthTestStarter implements Runnable {
  final VoipAvailability availability;

  public BandwidthTestStarter(VoipAvailability availability) {
    this.availability = availability;
  }

  @Override
  public void run() {
    // If the token cannot be fetched, the bandwidth test never starts and bandwidth stays -1.
    availability.fetchIceToken(new BandwidthTestRunner(availability));
  }
}
