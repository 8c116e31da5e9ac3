/*
 * Hands audio focus back: it resets the audio mode to normal, abandons focus through the API that
 * fits the running Android version, and clears the manager's focusHeld flag.
 */
package co.lorbemex.android.common.audio;

import android.media.AudioManager;
import android.os.Build;

/**
 * Resets the audio mode and abandons the audio focus
 */
public final class AudioFocusAbandonTask implements Runnable {
  final AudioFocusManager audioFocusManager;

  public AudioFocusAbandonTask(AudioFocusManager manager) {
    audioFocusManager = manager;
  }

  @Override
  public void run() {
    audioFocusManager.audioManager.setMode(AudioManager.MODE_NORMAL);
    // From Android O, focus is released with the stored AudioFocusRequest; earlier versions
    // release it by listener.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      audioFocusManager.audioManager.abandonAudioFocusRequest(audioFocusManager.focusRequest);
    } else {
      audioFocusManager.audioManager.abandonAudioFocus(audioFocusManager);
    }

    audioFocusManager.focusHeld = false;
  }
}
