package co.lorbemex.android.clean.util;

/**
 * Task to start the UDP test from the VoIP service provider (= Twilio) page
 */
public final class UdpTestStarter implements Runnable {
  final VoipAvailability availability;

  public UdpTestStarter(VoipAvailability availability) {
    this.availability = availability;
  }

  @Override
  public void run() {
    // Without a token the UDP test never starts and udpTime stays -1.
    availability.fetchIceToken(new UdpTestRunner(availability));
  }
}
