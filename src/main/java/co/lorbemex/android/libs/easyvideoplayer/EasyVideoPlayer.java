/*
 * Wraps a VideoView with the platform MediaController and forwards prepare, completion and error
 * events to an optional EasyVideoCallback. Playback starts by itself once the video is prepared.
 * The callback can be set or replaced at any time; every event is skipped while it is null.
 */
package co.lorbemex.android.libs.easyvideoplayer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays one video with the platform's controls, and reports to its {@link EasyVideoCallback}.
 */
public class EasyVideoPlayer extends FrameLayout {

    private final VideoView videoView;
    private EasyVideoCallback callback;

    public EasyVideoPlayer(Context context) {
        this(context, null);
    }

    public EasyVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        MediaController controller = new MediaController(context);
        // Anchoring places the controller's bar over the video view.
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        // The callback is told first, then playback starts on its own, so callers never call
        // start.
        videoView.setOnPreparedListener(player -> {
            if (callback != null) {
                callback.onPrepared();
            }
            videoView.start();
        });
        videoView.setOnCompletionListener(player -> {
            if (callback != null) {
                callback.onCompletion();
            }
        });
        videoView.setOnErrorListener((player, what, extra) -> {
            if (callback != null) {
                callback.onError(new Exception("Can't play the video (" + what + ", " + extra + ")"));
            }
            // Returning true marks the error as handled: the VideoView shows no error dialog of
            // its own and does not also call the completion listener.
            return true;
        });
    }

    public void setCallback(EasyVideoCallback callback) {
        this.callback = callback;
    }

    /**
     * Setting the URI starts preparing the video, so a callback set afterwards may miss
     * onPrepared.
     */
    public void setSource(Uri source) {
        videoView.setVideoURI(source);
    }
}
