/*
 * A delayed task that reports a connected headset to the router's listener, reading the listener
 * at run time and skipping it when null.
 */
package co.lorbemex.android.common.audio;

final class HeadsetConnectedTask implements Runnable {
  final BluetoothAudioRouter router;
  HeadsetConnectedTask(final BluetoothAudioRouter router) {
    this.router = router;
  }

  @Override
  public void run() {
    if (null != router.listener) {
      router.listener.onBluetoothConnected();
    }
  }
}
