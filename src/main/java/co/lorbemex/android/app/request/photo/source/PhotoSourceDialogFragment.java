/*
 * Shows a dialog that cannot be cancelled by the user, offering to pick photos from a gallery app
 * or take one with the camera, and hands each outcome to a presenter that counts photos still
 * being converted. Button clicks go to the presenter, which calls back into the view methods here
 * to ask for permissions or launch the gallery or camera. Results come back through
 * onActivityResult and onRequestPermissionsResult and are passed on to the presenter. A local
 * broadcast receiver turns each conversion success or failure into a presenter callback. The
 * fallback photo path, its URI and the pending count are saved and restored, so a capture survives
 * recreation of the fragment.
 */
package co.lorbemex.android.app.request.photo.source;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.lorbemex.android.R;
import co.lorbemex.android.app.FragmentHelper;
import co.lorbemex.android.app.dialog.BaseDialogFragment;
import co.lorbemex.android.app.dialog.DialogBuilder;
import co.lorbemex.android.app.request.photo.selected.PhotoSelectedDialogFragment;
import co.lorbemex.android.app.request.photo.source.PhotoSourceContract.PhotoSourcePresenter;
import co.lorbemex.android.app.request.photo.source.PhotoSourceContract.PhotoSourceView;
import co.lorbemex.android.common.util.PermissionUtils;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.internal.FeatureFlags;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.libs.FancyButtons.FancyButton;
import co.lorbemex.android.libs.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class PhotoSourceDialogFragment extends BaseDialogFragment implements PhotoSourceView {
    /**
     * Absolute path of the file the system camera writes to in the fallback path; kept until
     * request 11003 succeeds and then cleared.
     */
    private String photoPath;
    /**
     * Created in onCreate; the lifecycle, click and broadcast callbacks below all reach it, so
     * they rely on onCreate having run.
     */
    private PhotoSourcePresenter presenter;
    private Uri photoUri;
    /**
     * Only carries the saved pending count: restoreState fills it before onCreate passes it to the
     * presenter, which owns the live value from then on.
     */
    private int convertingPhotoCount;

    /**
     * Registered in onCreate and unregistered in onDestroy. Each broadcast, success or failure
     * alike, lowers the presenter's pending count by one.
     */
    private final BroadcastReceiver photoReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if ("co.lorbemex.broadcast.photo.converted".equals(intent.getAction())) {
                intent.getIntExtra("local_id", 0);
                presenter.onConvertSucceeded();
            } else if ("co.lorbemex.broadcast.photo.convert_failed".equals(intent.getAction())) {
                intent.getIntExtra("local_id", 0);
                presenter.onConvertFailed();
            }
        }
    };

    public PhotoSourceDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Reads back what onSaveInstanceState wrote; a null bundle, as on first creation, leaves the
     * fields as they are. Of the calls to it, only the one in onCreate affects the count, because
     * the presenter copies the value once when it is built.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString("photo_path");
            photoUri = savedInstanceState.getParcelable("photo_uri");
            convertingPhotoCount = savedInstanceState.getInt("converting_photo_count");
        }
    }

    public static PhotoSourceDialogFragment newInstance() {
        return new PhotoSourceDialogFragment();
    }

    /**
     * When none of the named qualities exists, the loop tries each id from QUALITY_LOW up to 8 and
     * takes the first one the device reports. If there are none at all, the result is null, which
     * openCamera reports as an error.
     */
    private static CamcorderProfile findCamcorderProfile() {
        CamcorderProfile camcorderProfile = null;
        // Preferred order: 720p, 480p, 1080p, then the device's high profile
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
            camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
        } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
            camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
        } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P)) {
            camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
        } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
            camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        }
        // else take the first available profile ID
        else {
            for (int i = CamcorderProfile.QUALITY_LOW; i < 9; i++) {
                if (CamcorderProfile.hasProfile(i)) {
                    camcorderProfile = CamcorderProfile.get(i);
                    break;
                }
            }
        }

        return camcorderProfile;
    }

    @Override
    public final boolean isViewAdded() {
        return isAdded();
    }

    @Override
    public final void finishSelection() {
        presenter.onDonePressed();
    }

    @SuppressLint("InlinedApi")
    @Override
    public final void requestCameraPermissions() {
        // With both permissions already held, no request is made, so no onRequestPermissionsResult
        // call follows.
        if (PermissionUtils.hasCameraAndStoragePermissions(getActivity())) {
            return;
        }

        String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
        };
        // Request code 6 is the one onRequestPermissionsResult checks; a denial there cancels the
        // whole flow through the presenter.
        requestPermissions(permissions, 6);
    }

    @Override
    public final void openGallery() {
        // ACTION_GET_CONTENT with an image MIME type lets any gallery or file app return images;
        // EXTRA_ALLOW_MULTIPLE lets it return several as ClipData, of which the presenter takes at
        // most four.
        Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getIntent.setType("image/*");

        // resolveActivity returns null when no installed app handles the intent; starting it
        // anyway would throw, so a toast and a log line are shown instead.
        if (getIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            getIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            // 11001 marks the gallery result in onActivityResult.
            startActivityForResult(getIntent, 11001);
        } else {
            String message = "No apps are available for getting a photo";
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            Logger.d(message);
        }
    }

    @Override
    public final void openCamera() {
        // Captures go under the app cache directory. If a plain file already sits at that path, it
        // is deleted and a directory is made in its place; any failure leaves isDirectoryCreated
        // false.
        File dir = new File(getActivity().getCacheDir(), "UjetPictures");
        boolean isDirectoryCreated = true;
        if (!dir.exists()) {
            isDirectoryCreated = dir.mkdirs();
        } else if (!dir.isDirectory()) {
            // Delete file and create dir
            isDirectoryCreated = dir.delete() && dir.mkdirs();
        }

        // Try to figure out video profile
        CamcorderProfile camcorderProfile = findCamcorderProfile();

        // A missing profile returns before the directory check, so it is reported even when the
        // directory was created.
        int videoResolutionWidth = 0;
        int videoResolutionHeight = 0;
        int videoQuality = 0;

        if (camcorderProfile != null) {
            videoResolutionWidth = camcorderProfile.videoFrameWidth;
            videoResolutionHeight = camcorderProfile.videoFrameHeight;
            videoQuality = camcorderProfile.quality;
        } else {
            String message = "There is no available Camcorder profile";
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            Logger.d(message);
            return;
        }

        if (isDirectoryCreated) {
            co.lorbemex.android.libs.materialcamera.b builder = new co.lorbemex.android.libs.materialcamera.b(this).a(dir);
            builder.n = 2000000L;
            builder.o = videoQuality;
            builder.l = videoResolutionHeight;
            // The float cast keeps the fraction: a 1280 by 720 profile gives about 1.78, where
            // integer division would give 1.
            builder.m = (float) videoResolutionWidth / videoResolutionHeight;
            builder.i = true;

            // 11002 is the request code that onActivityResult treats as the built-in camera's
            // result.
            builder.a(11002);
        } else {
            String message = "Can't create a directory to save a photo";
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            Logger.d(message);
        }
    }

    @Override
    public final void showPhotoSelected() {
        // Called by the presenter once the pending count drops to zero or below, or when Done
        // finds selected photos.
        FragmentHelper.swapDialog(this, PhotoSelectedDialogFragment.newInstance(),
                                  "PhotoSelectedDialogFragment");
    }

    @Override
    public final void closeDialog() {
        dismiss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        restoreState(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful built-in camera result goes through handleGalleryResult, which reads clip
        // data, a single URI or a bitmap extra from the returned intent. A failure carrying the
        // mcam_error extra switches to the system camera app; a plain cancel does nothing.
        if (requestCode == 11002) {
            if (resultCode == Activity.RESULT_OK) {
                presenter.handleGalleryResult(data);
            } else if (data != null && data.hasExtra("mcam_error")) {
                openCameraFallback();
            }
        } else if (requestCode == 11001) {
            if (resultCode == Activity.RESULT_OK) {
                presenter.handleGalleryResult(data);
            }
        } else if (requestCode == 11003) {
            // The path and URI are cleared only on success; after a cancelled capture they stay
            // set and go on into saved state.
            if (resultCode == Activity.RESULT_OK) {
                presenter.handleCapturedPhoto(photoPath);
                photoUri = null;
                photoPath = null;
            }
        }
    }

    // Falls back to the system camera app when the built-in camera fails
    private void openCameraFallback() {
        // The temp file is created only when some app handles ACTION_IMAGE_CAPTURE. A failed
        // createTempFile also leaves photoFile null and ends in the same toast branch as having no
        // camera app.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = null;

        ComponentName cn = intent.resolveActivity(getActivity().getPackageManager());
        if (cn != null) {
            try {
                photoFile = File.createTempFile(
                    "ujet_photo_0", ".jpg",
                    getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                );
            } catch (IOException e) {
                // Skip to next branch
            }
        }

        if (photoFile != null) {
            // The camera app writes through a FileProvider content URI whose authority is the
            // package name plus .ujet.fileprovider, so a provider with that authority must be
            // declared or the call throws.
            Uri photoUri = FileProvider.getUriForFile(getActivity(),
                                                      String.format("%s.ujet.fileprovider", getActivity().getPackageName()),
                                                      photoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            List<ResolveInfo> resInfoList =
                getActivity().getPackageManager().queryIntentActivities(intent,
                                                                        PackageManager.MATCH_DEFAULT_ONLY);

            // Every activity that can answer the capture intent gets read and write access to the
            // URI, since the user may pick any of them to write the photo.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                getActivity().grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // Kept in fields so onSaveInstanceState can save them if the fragment is recreated
            // while the camera app is open; request 11003 later passes photoPath to the presenter.
            this.photoUri = photoUri;
            photoPath = photoFile.getAbsolutePath();
            startActivityForResult(intent, 11003);
            Toast.makeText(getActivity(), R.string.ujet_photo_fail_to_open_camera_android, Toast.LENGTH_LONG).show();
        } else {
            String message = "No apps are available for taking a photo";
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // State must be restored before the presenter is built, so a recreated fragment starts
        // with the saved pending conversion count.
        restoreState(savedInstanceState);
        presenter = new PhotoSourcePresenterImpl(
            LocalRepository.getInstance(getActivity(), ServiceLocator.getConfig()), this, convertingPhotoCount);

        IntentFilter filter = new IntentFilter();
        filter.addAction("co.lorbemex.broadcast.photo.converted");
        filter.addAction("co.lorbemex.broadcast.photo.convert_failed");
        // LocalBroadcastManager delivers only broadcasts sent inside this app process, such as the
        // convert-failed intent the presenter sends itself.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(photoReceiver, filter);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null context also picks the first title; otherwise the repository's ongoing
        // smart-action agent request flag chooses between the two titles.
        boolean isOngoingSmartActionAgentRequest = getContext() == null ||
                                                   LocalRepository.getInstance(getContext(), ServiceLocator.getConfig()).isOngoingSmartActionAgentRequest();
        FeatureFlags.isEnabled();

        DialogBuilder builder = createBuilder();
        builder.contentLayoutRes = R.layout.ujet_dialog_photo_source;
        DialogBuilder titledBuilder = builder
            .setTitle(isOngoingSmartActionAgentRequest ? R.string.ujet_photo_title
                                                       : R.string.ujet_in_app_ivr_call_send_media_photo)
            .setMessage(R.string.ujet_photo_description);
        titledBuilder.height = -2;
        titledBuilder.gravity = 17;
        // setCancelable(false) stops back presses and outside taps from dismissing it, so the flow
        // ends through closeDialog.
        Dialog dialog = titledBuilder
            .setCancelable(false)
            .build();

        ImageView cameraIcon = dialog.findViewById(R.id.icon);
        cameraIcon.setImageResource(R.drawable.ujet_ic_camera);
        cameraIcon.setColorFilter(getUjetTheme().primaryColor);

        FancyButton selectLibraryButton = dialog.findViewById(R.id.select_library);
        stylePrimaryButton(selectLibraryButton);
        selectLibraryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click can arrive after the fragment is detached; returning early stops the
                // presenter from launching activities with no host.
                if (!isAdded()) {
                    return;
                }

                presenter.onGalleryRequested();
            }
        });

        FancyButton takePhotoButton = dialog.findViewById(R.id.take_photo);
        stylePrimaryButton(takePhotoButton);
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAdded()) {
                    return;
                }

                presenter.onCameraRequested();
            }
        });

        restoreState(savedInstanceState);

        return dialog;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so conversion broadcasts stop reaching the
        // presenter once the fragment is destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(photoReceiver);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == 6) {
            // The grant results are not read; the permissions are checked again directly, and if
            // either is still missing the presenter cancels, which clears selections and closes
            // the dialog.
            if (!PermissionUtils.hasCameraAndStoragePermissions(getActivity())) {
                presenter.onCancel();
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On every resume the presenter either closes the dialog when there is no upload
        // repository or asks for camera permissions again; the request returns at once if they are
        // already held.
        presenter.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The path is saved only together with a URI, and only the system camera fallback sets
        // that URI.
        if (photoUri != null) {
            outState.putString("photo_path", photoPath);
            outState.putParcelable("photo_uri", photoUri);
        }
        // With no presenter the count is not written, and restoreState then reads getInt's default
        // of 0.
        if (presenter != null) {
            outState.putInt("converting_photo_count",
                            presenter.getPendingCount());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        restoreState(savedInstanceState);
    }
}
