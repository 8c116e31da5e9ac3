package co.lorbemex.android.libs.easyvideoplayer;

/**
 * Events of {@link EasyVideoPlayer} (the bundled player's names).
 */
public interface EasyVideoCallback {

    /** The video is prepared and starts playing. */
    void a();

    /** The video played to its end. */
    void b();

    /** The video can't be played. */
    void a(Exception e);
}
