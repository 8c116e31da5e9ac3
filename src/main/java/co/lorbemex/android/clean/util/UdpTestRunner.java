/*
 * Starts the UDP connectivity test in the loaded web page; the elapsed time comes back later
 * through onUdpConnectivityTested.
 */
package co.lorbemex.android.clean.util;

final class UdpTestRunner implements Runnable {

  final VoipAvailability test;

  UdpTestRunner(VoipAvailability test) {
    this.test = test;
  }

  @Override
  public void run() {
    test.evaluate(
        "window.test.udp.run(function (result) {"
            + " window.ujetAndroid.onUdpConnectivityTested(result.type, result.value, result.error);});",
        null);
  }
}
