/*
 * Puts support into a call through SupportScreens and has the agent request photos twice. The test
 * answers the dialogs' activity requests with made-up gallery and camera results. The first
 * request ends with an empty selection, so the send button turns into Cancel and closes the
 * dialog. The second builds a selection from the gallery and the camera and sends it, after which
 * the stub server must hold one photo record per picture, each with an uploaded file at its
 * s3_path.
 */
package com.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;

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
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import co.lorbemex.android.R;
import co.lorbemex.android.libs.FancyButtons.FancyButton;

/** An agent asks for photos during a call: gallery or camera, the grid of selected photos, and the upload. */
@RunWith(RobolectricTestRunner.class)
public class SupportPhotoRequestTest {

    /**
     * Writes a 64 by 48 JPEG into the app's external pictures directory, overwriting any file of
     * that name, so the photo code gets a readable image.
     */
    static File picture(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        // createNewFile returns false for an existing file, so isFile is checked first and an
        // existing file is reused.
        assertTrue(file.isFile() || file.createNewFile());
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The gallery app answers with the pictures. */
    static void galleryReturns(FragmentActivity screen, DialogFragment source, Uri... pictures) {
        // Taps the library option; the dialog then asks the screen for a GET_CONTENT result, which
        // askedFor reads back.
        source.getDialog().findViewById(R.id.select_library).performClick();
        ShadowActivity shadow = Shadows.shadowOf(screen);
        Intent asked = SupportScreens.askedFor(screen);
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        Intent picked = new Intent();
        // Several picks are returned as ClipData: the first Uri makes the clip and the rest are
        // added to it, so at least one picture must be passed or pictures[0] throws.
        picked.setClipData(ClipData.newRawUri("photos", pictures[0]));
        for (int i = 1; i < pictures.length; i++) picked.getClipData().addItem(new ClipData.Item(pictures[i]));
        // Delivers the result to the screen as if the gallery app had returned it.
        shadow.receiveResult(asked, Activity.RESULT_OK, picked);
    }

    private static GridView grid(DialogFragment selected) {
        // The grid lives in the dialog's own view, not in the activity's.
        return selected.getDialog().findViewById(R.id.grid_view);
    }

    @After
    public void hangUp() {
        SupportScreens.hangUp();
    }

    @Test
    public void theDriverPicksPhotosEditsTheSelectionAndSendsThemToTheAgent() throws Exception {
        SupportApiServer server = SupportApiServer.start();
        // A camera is declared on the device, so the source dialog can offer taking a photo.
        SupportScreens.deviceWithCamera();
        FragmentActivity screen = SupportScreens.inCall();

        // First request: one photo that can't be read and one that is removed again, so the send button cancels.
        SupportScreens.agentRequests("request_photos");
        // deleted.jpg is never written and cannot be read, so only receipt.jpg reaches the grid,
        // as the count of 1 confirms.
        galleryReturns(screen, SupportScreens.waitForDialog(screen, "PhotoSourceDialogFragment"),
                Uri.fromFile(new File(screen.getCacheDir(), "deleted.jpg")), Uri.fromFile(picture("receipt.jpg")));
        DialogFragment selected = SupportScreens.waitForDialog(screen, "PhotoSelectedDialogFragment");
        assertEquals(1, grid(selected).getAdapter().getCount());
        // Removes the only photo through the remove button of the first grid cell, which the
        // adapter builds here on demand.
        grid(selected).getAdapter().getView(0, null, grid(selected)).findViewById(R.id.removeButton).performClick();
        FancyButton send = selected.getDialog().findViewById(R.id.send);
        // With nothing selected the send button reads Cancel, and tapping it closes the dialog
        // instead of sending.
        assertEquals("Cancel", send.getText().toString());
        send.performClick();
        SupportScreens.idle(5);
        // isAdded false means the dialog fragment has left the fragment manager.
        assertFalse(selected.isAdded());

        // Second request: two from the gallery, one removed, one more from the camera, then sent.
        SupportScreens.agentRequests("request_photos");
        galleryReturns(screen, SupportScreens.waitForDialog(screen, "PhotoSourceDialogFragment"),
                Uri.fromFile(picture("plate.jpg")), Uri.fromFile(picture("damage.jpg")));
        selected = SupportScreens.waitForDialog(screen, "PhotoSelectedDialogFragment");
        assertEquals(2, grid(selected).getAdapter().getCount());
        // Removing the first cell takes the count from 2 to 1.
        grid(selected).getAdapter().getView(0, null, grid(selected)).findViewById(R.id.removeButton).performClick();
        assertEquals(1, grid(selected).getAdapter().getCount());
        // Add more reopens the source dialog, and the current selection is kept.
        selected.getDialog().findViewById(R.id.add_more).performClick();
        DialogFragment source = SupportScreens.waitForDialog(screen, "PhotoSourceDialogFragment");
        source.getDialog().findViewById(R.id.take_photo).performClick();
        ShadowActivity shadow = Shadows.shadowOf(screen);
        // The camera library can't open this device's camera: the system camera app takes the
        // photo into the file that the part's FileProvider shares with it.
        Intent library = SupportScreens.askedFor(screen);
        // The cancelled result carrying mcam_error is followed by a second request, to the system
        // camera, which is read next.
        shadow.receiveResult(library, Activity.RESULT_CANCELED, new Intent().putExtra("mcam_error", "no camera"));
        Intent camera = SupportScreens.askedFor(screen);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.driver.ujet.fileprovider", output.getAuthority());
        // (the camera app writes the shared file; streams of a provider's file descriptors don't close on this JVM)
        assertTrue(picture(output.getLastPathSegment()).length() > 0);
        // RESULT_OK with no data intent: the photo has to be read from the output file.
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        selected = SupportScreens.waitForDialog(screen, "PhotoSelectedDialogFragment");
        // The gallery photo that was kept plus the camera photo make 2.
        assertEquals(2, grid(selected).getAdapter().getCount());
        // Cleared so that received() in the failure message lists only the requests made by the
        // send.
        server.clearReceived();
        send = selected.getDialog().findViewById(R.id.send);
        assertEquals("Send", send.getText().toString());
        send.performClick();
        List<JSONObject> photos = null;
        // Polls up to 100 idles until both records are stored under the call's photos path; callId
        // is the id that SupportScreens kept when the call started.
        for (int i = 0; i < 100 && (photos == null || photos.size() < 2); i++) {
            SupportScreens.idle(1);
            photos = server.stored.get("calls/" + SupportScreens.callId + "/photos");
        }
        assertNotNull(server.received().toString(), photos);
        assertEquals(2, photos.size());
        for (JSONObject photo : photos) {
            assertEquals("photo", photo.getString("photo_type"));
            // Each record's s3_path must name a non-empty upload on the stub server, so both the
            // record and its file arrived.
            assertTrue(server.uploads.get(photo.getString("s3_path")).length > 0);
        }
        // After sending, the selection dialog is gone from the fragment manager.
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("PhotoSelectedDialogFragment"));
    }
}
