/*
 * Video session type whose resource path is the string video.
 */
package co.lorbemex.android.data.model;

public class Video extends Session {
    @Override
    public final String getResourcePath() {
        return "video";
    }
}
