/*
 * Plays one audio file at a time on the voice-call stream. play fails at once through the callback
 * when the path is not a regular file. Otherwise it creates the player on first use, or stops and
 * resets the current one, then prepares and starts it on the calling thread. stop releases the
 * player, so the next play builds a new one.
 */
package co.lorbemex.android.common.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;

import co.lorbemex.android.common.TaskCallback;
import co.lorbemex.android.libs.logging.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Plays audio files with a single {@link MediaPlayer} that is reset and reused between calls.
 */
public final class TaskQueue {
  private MediaPlayer player;

  public void stop() {
    if (null == player) {
      return;
    }

    player.stop();
    player.release();
    player = null;
  }

  public void play(String file, boolean loop, final TaskCallback<Void> callback) {
    final File target = new File(file);
    if (!target.isFile()) {
      Logger.warn("File not exists %s", file);
      callback.onTaskFailure();
      return;
    }

    if (null == player) {
      player = new MediaPlayer();
      player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
    } else {
      player.stop();
      player.reset();
    }

    try {
      player.setDataSource(target.getAbsolutePath());
      player.prepare();
      player.setLooping(loop);
      player.start();
      // The listener is set after start. With loop on, playback never completes, so success is
      // never reported.
      player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
          callback.onTaskSuccess(null);
        }
      });
    } catch (IOException e) {
      callback.onTaskFailure();
      Logger.warning(e, "Failed to play the audio %s", file);
    }
  }

  public boolean isPlaying() {
    return null != player && player.isPlaying();
  }
}
