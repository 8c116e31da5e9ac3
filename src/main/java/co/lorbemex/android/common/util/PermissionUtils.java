/*
 * Checks and requests Android runtime permissions for audio, camera and storage. Checks return
 * plain booleans; the request goes through a Fragment.
 */
package co.lorbemex.android.common.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * Checks and requests the runtime permissions that calls and media requests need.
 */
public final class PermissionUtils {

    private PermissionUtils() {
    }

    /**
     * Every listed permission must be granted; the first missing one returns false. An empty list
     * returns true.
     */
    private static boolean granted(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasRecordAudioPermission(Context context) {
        return granted(context, Manifest.permission.RECORD_AUDIO);
    }

    public static boolean hasCameraAndStoragePermissions(Context context) {
        // Camera and reading storage are both needed, so a user who allowed only the camera gets
        // false.
        return granted(context, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean hasCameraAudioStoragePermissions(Context context) {
        return granted(context, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static void requestRecordAudioPermission(Fragment fragment, int requestCode) {
        // The answer arrives in the fragment's onRequestPermissionsResult with the same
        // requestCode, so the caller must pick a code it can recognise there.
        fragment.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, requestCode);
    }
}
