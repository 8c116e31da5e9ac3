/*
 * Two calls in which the agent asks for videos and the driver answers. The first test records
 * through the camera library's capture intent, asks again, and gets an error from the library, so
 * the app falls back to the system camera writing into a FileProvider URI. The second test picks
 * from the gallery: first a file refused as too large, then one read through the content resolver.
 * Activity results are fed back with receiveResult, and files are written where the app will look
 * for them. Each test ends by pressing send and checking that the server stored one video record
 * whose upload, found by its s3_path, begins with the bytes written.
 */
package com.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.driver.stubs.SupportApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import co.lorbemex.android.R;

/** An agent asks for a video during a call: recorded, recorded again instead, or picked in the gallery, and sent. */
@RunWith(RobolectricTestRunner.class)
public class SupportVideoRequestTest {

    @After
    public void hangUp() {
        SupportScreens.hangUp();
    }

    @Test
    public void theDriverRecordsAVideoRetakesItAndSendsIt() throws Exception {
        SupportApiServer server = SupportApiServer.start();
        SupportScreens.deviceWithCamera();
        FragmentActivity screen = SupportScreens.inCall();
        // The external movies folder, where the file behind the camera's output URI lives.
        File movies = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_MOVIES);

        SupportScreens.agentRequests("request_videos");
        SupportScreens.waitForDialog(screen, "VideoSourceDialogFragment").getDialog().findViewById(R.id.take_video).performClick();
        // The first capture intent, held as library, is answered with a file in the cache's
        // UjetMovies folder.
        Intent library = SupportScreens.askedFor(screen);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, library.getAction());
        // Files.write needs UjetMovies to exist already in the cache directory, so the test relies
        // on the app having created it.
        File first = new File(screen.getCacheDir(), "UjetMovies/first.mp4");
        Files.write(first.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        Shadows.shadowOf(screen).receiveResult(library, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(first)));
        DialogFragment preview = SupportScreens.waitForDialog(screen, "VideoPreviewDialogFragment");

        // Another one: the camera library can't open this device's camera, so the camera app
        // records into the file that the part's FileProvider shares with it.
        preview.getDialog().findViewById(R.id.select_again).performClick();
        SupportScreens.waitForDialog(screen, "VideoSourceDialogFragment").getDialog().findViewById(R.id.take_video).performClick();
        library = SupportScreens.askedFor(screen);
        // A cancel carrying an mcam_error extra is what makes the app send the system camera
        // intent read next.
        Shadows.shadowOf(screen).receiveResult(library, Activity.RESULT_CANCELED, new Intent().putExtra("mcam_error", "no camera"));
        Intent camera = SupportScreens.askedFor(screen);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output is a content URI under the com.driver.ujet.fileprovider authority, not a raw
        // file path.
        assertEquals("com.driver.ujet.fileprovider", output.getAuthority());
        byte[] recorded = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
        // The test acts as the camera app: it writes the bytes into the movies folder under the
        // URI's last path segment, which is the file that URI maps to.
        Files.write(new File(movies, output.getLastPathSegment()).toPath(), recorded);
        Shadows.shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(output));
        preview = SupportScreens.waitForDialog(screen, "VideoPreviewDialogFragment");

        // Empties the server's request log, so a failed size check prints only the requests made
        // by sending.
        server.clearReceived();
        preview.getDialog().findViewById(R.id.send).performClick();
        String kind = "calls/" + SupportScreens.callId + "/videos";
        // Polls up to 100 idles for the upload. sent then holds the records stored for this call's
        // videos path.
        for (int i = 0; i < 100 && !server.stored.containsKey(kind); i++) SupportScreens.idle(1);
        List<JSONObject> sent = server.stored.get(kind);
        assertEquals(server.received().toString(), 1, sent.size());
        byte[] uploaded = server.uploads.get(sent.get(0).getString("s3_path"));
        // Only the first recorded.length bytes are compared, so the upload may carry more after
        // them.
        assertArrayEquals(recorded, Arrays.copyOf(uploaded, recorded.length));
        assertTrue(!preview.isAdded());
    }

    /** The gallery's answer for a video: its path (DATA), size and type. */
    private static Uri galleryHas(String id, String path, long size) {
        // The URI is only a key: the shadow resolver answers queries on it with the single row
        // below.
        Uri video = Uri.parse("content://com.example.media/video/" + id);
        RoboCursor row = new RoboCursor();
        row.setColumnNames(List.of(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE));
        // One row: the path, the size in bytes and a fixed video/mp4 type.
        row.setResults(new Object[][] {{path, size, "video/mp4"}});
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(video, row);
        return video;
    }

    @Test
    public void theDriverPicksAVideoInTheGalleryAndSendsIt() throws Exception {
        SupportApiServer server = SupportApiServer.start();
        SupportScreens.deviceWithCamera();
        FragmentActivity screen = SupportScreens.inCall();
        SupportScreens.agentRequests("request_videos");
        DialogFragment source = SupportScreens.waitForDialog(screen, "VideoSourceDialogFragment");

        // A file over 20 MB is refused and the driver picks again.
        File big = new File(screen.getCacheDir(), "long.mp4");
        // The file holds only four bytes. It is the size column, 30000000 bytes (30 MB, over the
        // 20 MB limit), that gets it refused.
        Files.write(big.toPath(), new byte[] {0, 0, 0, 24});
        source.getDialog().findViewById(R.id.select_library).performClick();
        Intent gallery = SupportScreens.askedFor(screen);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals("video/*", gallery.getType());
        Shadows.shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(galleryHas("1", big.getPath(), 30000000L)));
        SupportScreens.idle(5);
        assertEquals(screen.getString(R.string.ujet_video_select_file_too_big_android), ShadowToast.getTextOfLatestToast());
        // After the refusal, the source dialog stays open for another pick.
        assertTrue(source.getDialog().isShowing());

        // One the app can't read by its path: support copies it through the content resolver.
        byte[] picked = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'};
        // Its size column equals the byte count, 12, which is well under the limit.
        Uri video = galleryHas("2", "/storage/emulated/0/DCIM/clip.mp4", picked.length);
        // The shadow resolver hands this stream to whoever opens the URI, so the copy reads these
        // exact bytes.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(video, new ByteArrayInputStream(picked));
        source.getDialog().findViewById(R.id.select_library).performClick();
        Shadows.shadowOf(screen).receiveResult(SupportScreens.askedFor(screen), Activity.RESULT_OK, new Intent().setData(video));
        DialogFragment preview = SupportScreens.waitForDialog(screen, "VideoPreviewDialogFragment");

        preview.getDialog().findViewById(R.id.send).performClick();
        String kind = "calls/" + SupportScreens.callId + "/videos";
        // waitFor keeps idling until the server has a record list for the path.
        List<JSONObject> sent = SupportScreens.waitFor(() -> server.stored.get(kind));
        assertEquals(1, sent.size());
        assertArrayEquals(picked, Arrays.copyOf(server.uploads.get(sent.get(0).getString("s3_path")), picked.length));
    }
}
