/*
 * Lets the user supply a video for upload either from a gallery picker or by recording, then hands
 * the resulting file path to SourcePresenter, which builds a thumbnail and opens the preview
 * dialog. Recording first uses an in-app camera builder writing into a cache subdirectory, and
 * falls back to the system capture activity writing through a FileProvider URI when that camera
 * reports an error. onActivityResult turns each result into a local file: picked content is
 * resolved through MediaStore columns or copied into the cache, and every accepted file must be at
 * most 20,000,000 bytes. Failures show an error and cancel the selection, which closes the dialog.
 */
package co.lorbemex.android.app.request.video.source;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import co.lorbemex.android.R;
import co.lorbemex.android.app.FragmentHelper;
import co.lorbemex.android.app.dialog.BaseDialogFragment;
import co.lorbemex.android.app.dialog.DialogBuilder;
import co.lorbemex.android.app.request.video.preview.VideoPreviewDialogFragment;
import co.lorbemex.android.common.util.FileUtils2;
import co.lorbemex.android.common.util.IoUtils2;
import co.lorbemex.android.common.util.LocaleUtils;
import co.lorbemex.android.common.util.PermissionUtils;
import co.lorbemex.android.common.util.ViewStyler;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.internal.FeatureFlags;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.libs.FancyButtons.FancyButton;
import co.lorbemex.android.libs.logging.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * {@link DialogFragment} subclass. Shows a dialog to select a source of video.
 */
public class VideoSourceDialogFragment extends BaseDialogFragment
        implements SourceContract.View2 {

    /**
     * These request codes tell the three activity results apart in onActivityResult; the
     * permission request uses the separate literal 7.
     */
    private static final int REQUEST_SELECT_VIDEO = 12001;
    private static final int REQUEST_RECORD_VIDEO = 12002;
    private static final int REQUEST_LAUNCH_CAMERA = 12003;

    private SourcePresenter presenter;

    /**
     * @return a new instance of {@link VideoSourceDialogFragment}.
     */
    public static VideoSourceDialogFragment newInstance() {
        return new VideoSourceDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The call router serves as the use-case handler and the call-history use case as the
        // request that requestMediaFile runs.
        presenter = new SourcePresenter(
                LocalRepository.getInstance(getActivity(), ServiceLocator.getConfig()),
                this,
                ServiceLocator.getCallRouter(),
                ServiceLocator.createCallHistoryUseCase(getActivity()));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FeatureFlags.isEnabled();

        DialogBuilder builder = createBuilder();
        builder.contentLayoutRes = R.layout.ujet_dialog_video_source;
        DialogBuilder titledBuilder = builder.setTitle(R.string.ujet_video_title);
        titledBuilder.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        titledBuilder.gravity = Gravity.CENTER;
        // Back presses and outside touches do not cancel this dialog.
        Dialog dialog = titledBuilder
                .setCancelable(false)
                .build();

        TextView description = (TextView) dialog.findViewById(R.id.description);
        ViewStyler.applyTypeface(getUjetTheme(), description);

        FancyButton selectVideoButton = (FancyButton) dialog.findViewById(R.id.select_library);
        ViewStyler.applyPrimaryButtonStyle(getUjetTheme(), selectVideoButton);
        selectVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the presenter's view field, which is this fragment, to open the
                // gallery picker.
                presenter.view.pickVideo();
            }
        });

        FancyButton cameraVideoButton = (FancyButton) dialog.findViewById(R.id.take_video);
        ViewStyler.applyPrimaryButtonStyle(getUjetTheme(), cameraVideoButton);
        cameraVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.view.recordVideo();
            }
        });

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fragment results are delivered before onResume, so permissions are rechecked every time
        // the dialog comes back to the front.
        presenter.start();
    }

    @Override
    public void requestRecordPermissions() {
        // Returns quietly when camera, audio and storage access are already granted; otherwise
        // asks for all three together.
        if (PermissionUtils.hasCameraAudioStoragePermissions(getActivity())) {
            return;
        }

        int requestPermissionsCode = 7;
        String[] requestPermissions = new String[] {
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };

        requestPermissions(requestPermissions, requestPermissionsCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 7, the one used above, is handled; if any of the three permissions is still
        // missing the selection is cancelled and the dialog closes.
        if (requestCode == 7 && !PermissionUtils.hasCameraAudioStoragePermissions(getActivity())) {
            presenter.cancelSelection();
        }
    }

    ///////////////////////////////////
    ///// Implementation of View /////
    //////////////////////////////////

    @Override
    public void showMessage(String language) {
        FragmentActivity activity = getActivity();
        // Guards again against a detached fragment before changing the activity's locale.
        if (activity != null && isAdded())
            LocaleUtils.setLocaleByTag(activity, language);
    }

    @Override
    public final boolean onScheduleFinished() {
        return isAdded();
    }

    @Override
    public final void onDismissRequested() {
        // Dismiss requests cancel the selection, so the smart action and Pending media are cleared
        // too.
        presenter.cancelSelection();
    }

    @Override
    public void pickVideo() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*");

        // Checks that some app handles the pick before launching; otherwise a toast explains why
        // nothing opened.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Single selection only; onActivityResult reads just data.getData().
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            startActivityForResult(intent, REQUEST_SELECT_VIDEO);
        } else {
            Toast.makeText(getActivity(),
                    "No apps are available for getting a video", Toast.LENGTH_LONG)
                    .show();
            Logger.warn("No apps are available for getting a video");
        }
    }

    @Override
    public void recordVideo() {
        File movieDir = new File(getActivity().getCacheDir(), "UjetMovies");
        // The cache subdirectory must be a directory: an existing one is used as is, an existing
        // plain file of that name is deleted and recreated as a directory, and a missing one is
        // created; any failure shows a toast and records nothing.
        if (movieDir.exists()
                ? movieDir.isDirectory() || (movieDir.delete() && movieDir.mkdirs())
                : movieDir.mkdirs()) {
            // Frame size, rate and quality of the recording come from the profile picked by
            // getCamcorderProfile.
            CamcorderProfile camcorderProfile = getCamcorderProfile();
            if (camcorderProfile == null) {
                Toast.makeText(getActivity(),
                        "There is no available Camcorder profile", Toast.LENGTH_LONG)
                        .show();
                Logger.warn("There is no available Camcorder profile");
                return;
            }

            int videoWidth = camcorderProfile.videoFrameWidth;
            int videoHeight = camcorderProfile.videoFrameHeight;

            co.lorbemex.android.libs.materialcamera.b cameraBuilder =
                    new co.lorbemex.android.libs.materialcamera.b(this);
            cameraBuilder.a_3 = true;
            cameraBuilder.b = false;
            co.lorbemex.android.libs.materialcamera.b dirBuilder = cameraBuilder.a(movieDir);
            dirBuilder.c = false;
            dirBuilder.e_3 = false;
            dirBuilder.d = true;
            dirBuilder.f = false;
            dirBuilder.g = false;
            dirBuilder.h = false;
            dirBuilder.k = camcorderProfile.videoFrameRate;
            dirBuilder.o = camcorderProfile.quality;
            dirBuilder.l = videoHeight;
            // The float cast keeps the fraction: a 1280 by 720 profile gives about 1.78 here,
            // where integer division would give 1.
            dirBuilder.m = (float) videoWidth / videoHeight;
            dirBuilder.n = 20000000L;
            dirBuilder.j = true;
            dirBuilder.a(REQUEST_RECORD_VIDEO);
        } else {
            Toast.makeText(getActivity(),
                    "Can't create a directory to save a video", Toast.LENGTH_LONG)
                    .show();
            Logger.warn("Can't create a directory to save a video");
        }
    }

    /**
     * Prefers 720p, then 480p, then 1080p, then the generic high profile, and otherwise scans
     * integer profile ids 0 through 8 for the first one the device has. E.g. a device with 480p
     * but no 720p gets 480p. If the scan finds none, the loop ends with profileNumber at 9 and the
     * method returns null, which recordVideo reports with a toast.
     */
    private static CamcorderProfile getCamcorderProfile() {
        int profileNumber;

        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
            profileNumber = CamcorderProfile.QUALITY_720P;
        } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
            profileNumber = CamcorderProfile.QUALITY_480P;
        } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P)) {
            profileNumber = CamcorderProfile.QUALITY_1080P;
        } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
            profileNumber = CamcorderProfile.QUALITY_HIGH;
        } else {
            // Try to loop and find a supportable profile
            for (profileNumber = 0; profileNumber < 9; ++profileNumber) {
                if (CamcorderProfile.hasProfile(profileNumber)) break;
            }
            // No profile found from 0 to 8, just return null
            if (profileNumber == 9) return null;
        }

        return CamcorderProfile.get(profileNumber);
    }

    @Override
    public void openPreview() {
        // Swapping replaces this dialog with the preview, which loads the Selected video itself in
        // its own start.
        VideoPreviewDialogFragment dialog = VideoPreviewDialogFragment.newInstance();
        FragmentHelper.swapDialog(
                this, dialog, VideoPreviewDialogFragment.class.getSimpleName());
    }

    @Override
    public void dismissView() {
        this.dismiss();
    }

    @Override
    public void showSelectError() {
        // A detached fragment has no activity to show the toast on, so the error is skipped.
        if (getActivity() == null) return;

        String errorMessage = getActivity().getString(R.string.ujet_video_select_error_android);

        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // requestMediaFile runs for both camera results before resultCode is checked, so it also
        // runs when recording was cancelled.
        if (requestCode == REQUEST_RECORD_VIDEO) {
            presenter.requestMediaFile();

            if (resultCode == Activity.RESULT_OK) {
                Uri videoUri = data.getData();
                if (videoUri == null) {
                    resetSelection();
                    Logger.warn("Recorded video data doesn't exist");
                    return;
                }

                Logger.info("Recorded video data: %s", videoUri);

                // The returned URI's path is used directly as a file path.
                String filePath = videoUri.getPath();
                if (TextUtils.isEmpty(filePath)) {
                    Logger.warn("Filename of recorded video is null");
                    resetSelection();
                    return;
                }

                handleRecordedFile(new File(filePath));
            } else {
                // An mcam_error extra means the in-app camera failed, so the system camera is
                // tried; any other non-OK result is a plain cancel that leaves the dialog open.
                if (data != null && data.hasExtra("mcam_error")) {
                    launchCameraIntent();

                } else {
                    Logger.log("Canceled recording a video");
                }
            }
        } else if (requestCode == REQUEST_LAUNCH_CAMERA) {
            presenter.requestMediaFile();

            if (resultCode == Activity.RESULT_OK) {
                Uri contentUri = null;
                if (data != null && data.getData() != null) {
                    contentUri = data.getData();
                    // The URI path is resolved against the app's external files root to find the
                    // recorded file.
                    String filename = contentUri.getPath();

                    File imageDir = getActivity().getExternalFilesDir(null);
                    if (imageDir != null) {
                        handleRecordedFile(new File(imageDir, filename));
                    } else {
                        Logger.warn("Can't get save directory path");
                        resetSelection();
                    }
                    // The grants given to camera apps in launchCameraIntent are withdrawn once the
                    // file has been handled.
                    getActivity().revokeUriPermission(contentUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    );
                } else {
                    resetSelection();
                    Logger.warn("Recorded video data doesn't exist");
                }
            }
        } else if (requestCode == REQUEST_SELECT_VIDEO) {
            // A cancelled pick does nothing and leaves the dialog open; unlike the camera
            // branches, requestMediaFile runs only on success.
            if (resultCode == Activity.RESULT_OK) {
                presenter.requestMediaFile();

                Uri selectedMedia = data.getData();
                Logger.info("Selected video data: %s (expected URI)", data.getData());

                MediaInfo mediaInfo = queryMediaInfo(selectedMedia);
                if (mediaInfo != null) {
                    Logger.info("Selected video information: %s", mediaInfo);

                    // Negative or over 20,000,000 bytes is rejected with a toast, but the dialog
                    // stays open so another video can be chosen; e.g. 25,000,000 bytes shows the
                    // toast.
                    if (mediaInfo.fileSize < 0
                            || mediaInfo.fileSize > 20000000L) {
                        Toast.makeText(getActivity(),
                                R.string.ujet_video_select_file_too_big_android,
                                Toast.LENGTH_LONG).show();
                    } else {
                        presenter.selectVideo(mediaInfo.filename);
                    }
                } else {
                    // Null covers failed queries, missing columns and failed copies alike.
                    resetSelection();
                }
            }
        }
    }

    // Only reached after the in-app camera reported an error
    private void launchCameraIntent() {
        // Asks the system capture activity to record into a new temp .mp4 under the app's external
        // Movies directory, passed as a FileProvider URI whose authority is the package name plus
        // .ujet.fileprovider.
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        ComponentName cameraActivity = intent.resolveActivity(getActivity().getPackageManager());
        boolean launched = false;
        if (cameraActivity != null) {
            File videoFile = null;
            try {
                // A failure to create the file leaves videoFile null, which skips the launch.
                videoFile = File.createTempFile("ujet_video_", ".mp4",
                        getActivity().getExternalFilesDir(Environment.DIRECTORY_MOVIES));
            } catch (Exception e) {
                // Handled below as a missing file
            }
            if (videoFile != null) {
                Uri videoUri = FileProvider.getUriForFile(getActivity(),
                        String.format("%s.ujet.fileprovider", getActivity().getPackageName()), videoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
                // Standard MediaStore extras: quality 1 requests high quality, the size limit is
                // in bytes and the duration limit is 8 seconds.
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 20000000L);
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 8);
                // Each app that can handle the capture intent gets read and write access to the
                // URI, since any of them may be the one started.
                for (ResolveInfo resolveInfo : getActivity().getPackageManager()
                        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    getActivity().grantUriPermission(packageName, videoUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                // The result returns under REQUEST_LAUNCH_CAMERA, where the file is located and
                // the grants revoked.
                startActivityForResult(intent, REQUEST_LAUNCH_CAMERA);
                launched = true;
            }
        }
        FragmentActivity activity = getActivity();
        if (launched) {
            Toast.makeText(activity,
                    R.string.ujet_video_fail_to_open_camera_android, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity,
                    "No apps are available for taking a photo", Toast.LENGTH_LONG).show();
        }
    }

    private void handleRecordedFile(File file) {
        // A missing path or a directory counts as a failed selection: error toast, then cancel.
        if (!file.isFile()) {
            Logger.warn("The file of recorded file doesn't exists");
            resetSelection();
            return;
        }

        Logger.info("Recorded video name: %s", file.getName());

        long fileSize = file.length();
        // Accepts 0 through 20,000,000 bytes inclusive; e.g. 20,000,001 bytes only shows the
        // too-big toast and keeps the dialog open.
        if (0 <= fileSize && fileSize <= 20000000L) {
            presenter.selectVideo(file.getAbsolutePath());
        } else {
            Toast.makeText(getActivity(),
                    R.string.ujet_video_select_file_too_big_android,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Error toast first, then cancellation, which clears the smart action and Pending media and
     * dismisses this dialog.
     */
    private void resetSelection() {
        showSelectError();
        presenter.cancelSelection();
    }

    /**
     * Resolves picked content to a local path and size: the DATA column's path is used when it
     * names an existing file, otherwise the content is copied to a cache file by copyToTempFile.
     * Returns null when the query throws or yields no cursor, or when the size or MIME column is
     * missing.
     */
    private MediaInfo queryMediaInfo(Uri contentUri) {
        String[] projection = {
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.MIME_TYPE
        };

        Cursor mediaCursor = null;
        try {
            mediaCursor = getActivity().getContentResolver().query(
                    contentUri, projection, null, null, null);
        } catch (Exception e) {
            Logger.warn("Failed to resolve the content", e);
        }

        if (mediaCursor != null) {
            try {
                // A missing DATA column leads to the copy fallback; any other missing column throws
                // IllegalArgumentException, caught below, and the method returns null.
                int dataIndex = mediaCursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                int sizeIndex = mediaCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
                int mimeIndex = mediaCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE);

                // Only the first row is read; the size is the provider's reported value, not the
                // file's own length.
                mediaCursor.moveToFirst();
                String mimeType = mediaCursor.getString(mimeIndex);
                String filePath = dataIndex >= 0 ? mediaCursor.getString(dataIndex) : null;
                long fileSize = mediaCursor.getLong(sizeIndex);

                if (filePath != null && FileUtils2.isFile2(filePath)) {
                    return new MediaInfo(filePath, fileSize);
                }

                Logger.info("Couldn't find file with content resolver %s", contentUri);

                return copyToTempFile(contentUri, mimeType);
            } catch (IllegalArgumentException e) {
                Logger.warn("Failed to get information", e);
            } finally {
                // The cursor is closed on every path, including the early returns inside the try.
                IoUtils2.closeQuietly(mediaCursor);
            }
        } else {
            Logger.warn("Couldn't resolve uri %s", contentUri);
        }
        return null;
    }

    /**
     * Copies the stream into a new cache temp file and reports that file's path and actual length;
     * returns null if the stream cannot be opened, copying throws, or no file results.
     */
    private MediaInfo copyToTempFile(Uri contentUri, String mimeType) {
        Logger.info("convert temp file %s [%s]", contentUri, mimeType);

        InputStream inputStream = null;

        try {
            inputStream = getActivity().getContentResolver().openInputStream(contentUri);
            if (inputStream == null) {
                Logger.warn("Failed to open input stream");
                return null;
            }

            // Image MIME types get .jpg and everything else .mp4, as does a missing MIME type.
            String extension = mimeType != null && mimeType.contains("image") ? ".jpg" : ".mp4";
            File tempFile = File.createTempFile("temp", extension, getActivity().getCacheDir());
            FileUtils2.copyStreamToFile(inputStream, tempFile);
            if (!tempFile.isFile()) {
                Logger.warn("Failed to write temp upload file");
                return null;
            }

            return new MediaInfo(tempFile.getAbsolutePath(), tempFile.length());
        } catch (FileNotFoundException e) {
            Logger.error(e, "Upload file not found %s", contentUri);
        } catch (IOException e) {
            Logger.error(e, "Error write temp file");
        } finally {
            // The stream is closed whether the copy succeeded or not.
            IoUtils2.closeQuietly(inputStream);
        }

        return null;
    }

    /**
     * Path and byte size of a picked video; fileSize is what onActivityResult checks against the
     * 20,000,000-byte cap.
     */
    final class MediaInfo {
        String filename;
        long fileSize;

        private MediaInfo(String filename, long fileSize) {
            this.filename = filename;
            this.fileSize = fileSize;
        }

        @Override
        public String toString() {
            return "[MediaInfo] filename : " + filename + ", fileSize : " + fileSize;
        }
    }
}
