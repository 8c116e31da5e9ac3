/*
 * Turns Android audio focus changes into two listener calls. Full or transient loss becomes
 * onFocusLost, full or transient gain becomes onFocusGained, and the ducking variants are only
 * traced. It also exposes the AudioManager, the current focus request and the focusHeld flag that
 * AudioFocusAbandonTask uses and clears.
 */
package co.lorbemex.android.common.audio;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import co.lorbemex.android.libs.logging.Logger;

/**
 * Forwards audio focus gains and losses to a listener
 */

public final class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {

  public final AudioManager audioManager;

  public AudioFocusRequest focusRequest;

  public boolean focusHeld;

  private final FocusListener listener;

  public AudioFocusManager(Context ctx, FocusListener listener) {
    audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    // A missing manager is only logged, not rejected, so code that uses audioManager must cope
    // with null.
    if (null == audioManager) {
      Logger.warn("Audio is not available on this device");
    }

    this.listener = listener;
  }

  @Override
  public void onAudioFocusChange(int state) {
    switch (state) {
      case AudioManager.AUDIOFOCUS_LOSS:
        Logger.trace();
        listener.onFocusLost();
        break;
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        Logger.trace();
        listener.onFocusLost();
        break;
      // Ducking states reach no listener, so playback carries on unchanged.
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        Logger.trace();
        break;
      case AudioManager.AUDIOFOCUS_GAIN:
        Logger.trace();
        listener.onFocusGained();
        break;
      case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
        Logger.trace();
        listener.onFocusGained();
        break;
      case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
        Logger.trace();
        break;
    }
  }

  public interface FocusListener {
    void onFocusGained();

    void onFocusLost();
  }
}
