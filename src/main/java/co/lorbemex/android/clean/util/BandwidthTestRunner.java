/*
 * Starts the bandwidth test in the loaded web page; the result comes back later through the page's
 * call to onBandwidthTested on the registered JavaScript interface.
 */
package co.lorbemex.android.clean.util;

final class BandwidthTestRunner implements Runnable {

  final VoipAvailability availability;

  BandwidthTestRunner(VoipAvailability availability) {
    this.availability = availability;
  }

  @Override
  public void run() {
    availability.evaluate(
        "window.test.bandwidth.run(function (result) {"
            + " window.ujetAndroid.onBandwidthTested(result.type, result.value, result.error);});",
        null);
  }
}
