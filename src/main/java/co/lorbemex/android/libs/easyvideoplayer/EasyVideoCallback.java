package co.lorbemex.android.libs.easyvideoplayer;

/**
 * Events of {@link EasyVideoPlayer}.
 */
public interface EasyVideoCallback {

    /** The video is prepared and starts playing. */
    void onPrepared();

    /** The video played to its end. */
    void onCompletion();

    /** The video can't be played. */
    void onError(Exception e);
}
