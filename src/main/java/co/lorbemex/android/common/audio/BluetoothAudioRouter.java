/*
 * Switches call audio between the earpiece, the speakerphone and a Bluetooth SCO headset, and
 * tells a RouteListener after each switch. The constructor requests the headset profile proxy and
 * registers a receiver for SCO and headset broadcasts. The proxy arrives later in
 * onServiceConnected, and only then can routeToBluetooth succeed. Each route method records the
 * route it leaves as previousRoute. When SCO drops, or the headset service disconnects while audio
 * is on Bluetooth, audio falls back to the speakerphone if that was the previous route, and to the
 * earpiece otherwise.
 */
package co.lorbemex.android.common.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import co.lorbemex.android.common.util.MainThread;
import co.lorbemex.android.libs.logging.Logger;

/**
 * The class to route audio between Phone, speakers and Bluetooth headsets
 */
public final class BluetoothAudioRouter implements BluetoothProfile.ServiceListener {

  public Context context;
  public AudioManager audioManager;

  /**
   * currentRoute starts at Phone; previousRoute stays null until the first switch to a different
   * route.
   */
  private AudioRoute currentRoute;
  private AudioRoute previousRoute;

  /**
   * Holds the last SCO state from broadcasts. It starts at the int default 0, which equals
   * SCO_AUDIO_STATE_DISCONNECTED, so an early routeToPhone does not stop SCO.
   */
  public int scoAudioState;
  /**
   * Set only after the constructor registers the receiver; it stays false when SCO is unavailable
   * off call or no Bluetooth adapter exists.
   */
  public boolean receiverRegistered;

  /**
   * The headset profile proxy: null until onServiceConnected, and null again after
   * onServiceDisconnected.
   */
  public BluetoothHeadset headset;
  public RouteListener listener;

  /**
   * Receives SCO audio state updates and headset connection changes.
   */
  public BroadcastReceiver scoReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String what = intent.getAction();
      if (null == what) {
        return;
      }

      switch (what) {
        case AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED:
          onScoAudioStateUpdated(intent);
          break;
        case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
          onBluetoothConnectionChanged(intent);
          break;
      }
    }

    // Missing extras read as -1, which is logged as Invalid. Only the connected and disconnected
    // states post a task; connecting and disconnecting are only logged.
    private void onBluetoothConnectionChanged(Intent intent) {
      int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
      int prevState = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, -1);
      Runnable task = null;

      BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      if (BluetoothHeadset.STATE_CONNECTED == state) {
        task = new HeadsetConnectedTask(BluetoothAudioRouter.this);
      } else if (BluetoothHeadset.STATE_DISCONNECTED == state) {
        task = new HeadsetDisconnectedTask(BluetoothAudioRouter.this);
      }

      if (null != task) {
        // Hands the listener call to MainThread.postDelayed with a 1000 ms delay instead of
        // calling the listener from the receiver.
        MainThread.postDelayed(task, 1000L);
      }

      Logger.debug("onBluetoothHeadsetConnectionChanged %s %s -> %s", device,
              headsetStateName(prevState), headsetStateName(state));
    }

    // Stores every SCO state. A drop to disconnected or error while routed to Bluetooth falls
    // back: Speakerphone, then Bluetooth, then an SCO error returns to Speakerphone, while Phone,
    // then Bluetooth returns to Phone. In the error case, the fallback route also calls
    // stopBluetoothSco, because the error state is not disconnected.
    private void onScoAudioStateUpdated(Intent intent) {
      int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
      int prevState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1);
      scoAudioState = state;

      if ((scoAudioState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED
              || scoAudioState == AudioManager.SCO_AUDIO_STATE_ERROR)
              && currentRoute == AudioRoute.Bluetooth) {
        // If audio was using Bluetooth before, bluetooth headset is disconnected or not
        // available, switch to the previous route.
        if (previousRoute == AudioRoute.Speakerphone) {
          routeToSpeakerphone();
        } else {
          routeToPhone();
        }
      }

      Logger.debug("onScoAudioStateUpdated %s -> %s", scoStateName(prevState),
              scoStateName(scoAudioState));
    }
  };

  /**
   * The route starts at Phone without touching the AudioManager. If the manager exists but SCO is
   * unavailable off call, or no adapter exists, setup stops early with no proxy and no receiver,
   * so routeToBluetooth always returns false. A null manager does not stop the Bluetooth setup.
   */
  public BluetoothAudioRouter(Context ctx, RouteListener listener) {
    context = ctx;
    audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    currentRoute = AudioRoute.Phone;
    this.listener = listener;

    if (null != audioManager && !audioManager.isBluetoothScoAvailableOffCall()) {
      // SCO is not available off call
      return;
    }

    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (null == adapter) {
      Logger.warn("Bluetooth is not available on this device");
      return;
    }

    // Asynchronous: the proxy is delivered later to onServiceConnected.
    adapter.getProfileProxy(ctx, this, BluetoothProfile.HEADSET);

    // Register BT route listener
    IntentFilter intent = new IntentFilter();
    intent.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
    intent.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
    // The ACL actions are registered, but onReceive has no case for them, so they pass through the
    // switch without effect.
    intent.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
    intent.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    ctx.registerReceiver(scoReceiver, intent);
    receiverRegistered = true;
  }

  /**
   * Turns states into log labels; an unknown value, including the -1 used for missing extras,
   * prints as Invalid followed by the number. headsetStateName works the same way.
   */
  private static String scoStateName(final int state) {
    if (AudioManager.SCO_AUDIO_STATE_CONNECTED == state) {
      return "Connected";
    } else if (AudioManager.SCO_AUDIO_STATE_CONNECTING == state) {
      return "Connecting";
    } else if (AudioManager.SCO_AUDIO_STATE_DISCONNECTED == state) {
      return "Disconnected";
    } else if (AudioManager.SCO_AUDIO_STATE_ERROR == state) {
      return "Error";
    }

    return "Invalid: " + String.valueOf(state);
  }

  private static String headsetStateName(final int state) {
    if (BluetoothHeadset.STATE_CONNECTING == state) {
      return "Connecting";
    } else if (BluetoothHeadset.STATE_CONNECTED == state) {
      return "Connected";
    } else if (BluetoothHeadset.STATE_DISCONNECTED == state) {
      return "Disconnected";
    } else if (BluetoothHeadset.STATE_DISCONNECTING == state) {
      return "Disconnecting";
    }

    return "Invalid: " + String.valueOf(state);
  }

  /**
   * Stops SCO unless it is already disconnected, turns SCO and the speaker off, and notifies the
   * listener even when the route was already Phone. previousRoute changes only on a real switch,
   * so repeated calls keep the older route for fallback. routeToSpeakerphone follows the same
   * steps with the speaker on.
   */
  public void routeToPhone() {
    if (null == audioManager) {
      return;
    }

    if (scoAudioState != AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
      audioManager.stopBluetoothSco();
    }

    audioManager.setBluetoothScoOn(false);
    audioManager.setSpeakerphoneOn(false);

    if (currentRoute != AudioRoute.Phone) {
      // Remember the current route as the previous one
      previousRoute = currentRoute;
    }

    currentRoute = AudioRoute.Phone;

    if (null != listener) {
      listener.onRouteChanged(AudioRoute.Phone);
    }

    Logger.debug("Routed an audio to the phone speaker");
  }

  public void routeToSpeakerphone() {
    if (null == audioManager) {
      return;
    }

    if (scoAudioState != AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
      audioManager.stopBluetoothSco();
    }

    audioManager.setBluetoothScoOn(false);
    audioManager.setSpeakerphoneOn(true);

    if (currentRoute != AudioRoute.Speakerphone) {
      previousRoute = currentRoute;
    }

    currentRoute = AudioRoute.Speakerphone;

    if (null != listener) {
      listener.onRouteChanged(AudioRoute.Speakerphone);
    }

    Logger.debug("Routed an audio to the phone speaker as speakerphone mode");
  }

  /**
   * Returns false without side effects until the proxy is present and at least one headset is
   * connected. SCO is started only from the disconnected or error state. The speaker is turned off
   * before SCO is switched on.
   */
  public boolean routeToBluetooth() {
    if (null == audioManager || null == headset || !isHeadsetConnected()) {
      // Early stopping
      return false;
    }

    if (scoAudioState != AudioManager.SCO_AUDIO_STATE_CONNECTED
            && scoAudioState != AudioManager.SCO_AUDIO_STATE_CONNECTING) {
      // Start SCO unless it is already connected or connecting
      audioManager.startBluetoothSco();
    }

    audioManager.setSpeakerphoneOn(false);
    audioManager.setBluetoothScoOn(true);

    if (currentRoute != AudioRoute.Bluetooth) {
      previousRoute = currentRoute;
    }

    currentRoute = AudioRoute.Bluetooth;

    if (null != listener) {
      listener.onRouteChanged(AudioRoute.Bluetooth);
    }

    Logger.debug("Routed an audio to the Bluetooth headset");
    return true;
  }

  /**
   * This should be called after {@link BluetoothProfile.ServiceListener#onServiceConnected(int, BluetoothProfile)}
   *
   * @return {@code true} if at least one connected headset found; otherwise, {@code false}
   */
  public boolean isHeadsetConnected() {
    return null != headset && headset.getConnectedDevices().size() > 0;
  }

  /**
   * Ignores other profiles. A headset that is already connected when the proxy arrives is reported
   * at once, not after the one-second delay used for broadcasts.
   */
  @Override
  public void onServiceConnected(int profile, BluetoothProfile proxy) {
    if (profile != BluetoothProfile.HEADSET) {
      return;
    }

    headset = (BluetoothHeadset) proxy;
    if (headset.getConnectedDevices().size() > 0 && null != listener) {
      listener.onBluetoothConnected();
    }

    Logger.debug("Bluetooth service is connected");
  }

  /**
   * Drops the proxy first, so isHeadsetConnected and routeToBluetooth fail from here on. It then
   * notifies the listener and, if audio was on Bluetooth, falls back the same way as an SCO drop.
   */
  @Override
  public void onServiceDisconnected(int profile) {
    if (profile != BluetoothProfile.HEADSET) {
      return;
    }

    Logger.debug("Bluetooth service is disconnected");
    headset = null;
    if (null != listener) {
      listener.onBluetoothDisconnected();
    }

    if (currentRoute == AudioRoute.Bluetooth) {
      // Revert to previous route
      if (previousRoute == AudioRoute.Speakerphone) {
        routeToSpeakerphone();
      } else {
        routeToPhone();
      }
    }
  }

  public enum AudioRoute {
    Phone,
    Speakerphone,
    Bluetooth
  }

  /**
   * onBluetoothConnected and onBluetoothDisconnected can come either from the profile service
   * callbacks or from the delayed headset tasks.
   */
  public interface RouteListener {
    void onBluetoothConnected();

    /**
     * Triggered after the audio route have been set
     *
     * @param route the route that is now in use
     */
    void onRouteChanged(AudioRoute route);

    void onBluetoothDisconnected();
  }
}
