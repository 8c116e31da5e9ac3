/*
 * A delayed task that reports a disconnected headset to the router's listener, reading the
 * listener at run time and skipping it when null.
 */
package co.lorbemex.android.common.audio;

final class HeadsetDisconnectedTask implements Runnable {
  final BluetoothAudioRouter router;
  HeadsetDisconnectedTask(final BluetoothAudioRouter router) {
    this.router = router;
  }
  @Override
  public void run() {
    if (null != router.listener) {
      router.listener.onBluetoothDisconnected();
    }
  }
}
