/*
 * Shows a full-screen preview of one attachment named in the intent: a photo string is loaded into
 * the image view, otherwise a video file path is given to the video player. Playback errors show a
 * toast and close the preview.
 */
package co.lorbemex.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import co.lorbemex.android.R;
import co.lorbemex.android.clean.presentation.BaseActivity;
import co.lorbemex.android.libs.easyvideoplayer.EasyVideoCallback;
import co.lorbemex.android.libs.easyvideoplayer.EasyVideoPlayer;
import co.lorbemex.android.libs.image.ImageLoader;

import java.io.File;

public class UjetMediaPreviewActivity extends BaseActivity implements EasyVideoCallback {
    private EasyVideoPlayer videoPlayer;
    private ImageView imageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enable vector drawable on pre-lollipop
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        super.onCreate(savedInstanceState);

        // Start layout
        setContentView(R.layout.ujet_activity_media_preview);

        // Layout view
        imageView = (ImageView) findViewById(R.id.imageView);
        videoPlayer = (EasyVideoPlayer) findViewById(R.id.playbackView);
        // The callback is registered before any source is set, so errors from the first load reach
        // onError.
        videoPlayer.setCallback(this);

        Intent intent = getIntent();

        if (intent != null) {
            String photo = intent.getStringExtra("photo");
            String video = intent.getStringExtra("video");

            // A photo wins when both extras are present; with neither, both views stay visible and
            // nothing is loaded.
            if (!TextUtils.isEmpty(photo)) {
                ImageLoader.with(this).load(photo).into(imageView);
                videoPlayer.setVisibility(View.GONE);
            } else {
                // Check video
                if (!TextUtils.isEmpty(video)) {
                    imageView.setVisibility(View.GONE);
                    // The video extra is treated as a local file path, not as a URI string.
                    videoPlayer.setSource(Uri.fromFile(new File(video)));
                }
            }
        }
    }

    /**
     * Preparation and completion need no handling; the preview stays open after playback ends.
     */
    @Override
    public final void onPrepared() {

    }

    @Override
    public final void onCompletion() {

    }

    @Override
    public final void onError(Exception e) {
        // Show error and close the preview
        Toast.makeText(this, R.string.ujet_common_error, Toast.LENGTH_LONG).show();
        finish();
    }
}
