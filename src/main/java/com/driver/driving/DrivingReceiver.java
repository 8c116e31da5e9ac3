/*
 * Receives the SDK's drive lifecycle callbacks (start, end, resume, analysis), its potential and
 * confirmed accident callbacks and its settings-change callback. Each one is only logged at info
 * level under one tag, with the trip's tracking id or the accident id, and nothing is stored or
 * forwarded.
 */
package com.driver.driving;

import android.content.Context;
import android.util.Log;

import com.gallevo.sdk.AccidentInfo;
import com.gallevo.sdk.AnalyzedDriveInfo;
import com.gallevo.sdk.DriveResumeInfo;
import com.gallevo.sdk.DriveStartInfo;
import com.gallevo.sdk.EstimatedDriveInfo;
import com.gallevo.sdk.GallevoBroadcastReceiver;

/** The app's receiver of the driving part's drive, accident and settings callbacks. */
public class DrivingReceiver extends GallevoBroadcastReceiver {
    /**
     * One tag for every log line here, so all the callbacks can be filtered together in logcat.
     */
    private static final String TAG = "DrivingReceiver";

    @Override
    public void onDriveStart(Context context, DriveStartInfo info) {
        Log.i(TAG, "Drive started: " + info.trackingId);
    }

    @Override
    public void onDriveEnd(Context context, EstimatedDriveInfo info) {
        Log.i(TAG, "Drive ended: " + info.trackingId);
    }

    @Override
    public void onDriveResume(Context context, DriveResumeInfo info) {
        Log.i(TAG, "Drive resumed: " + info.trackingId);
    }

    @Override
    public void onDriveAnalyzed(Context context, AnalyzedDriveInfo info) {
        Log.i(TAG, "Drive analyzed: " + info.trackingId);
    }

    @Override
    public void onPotentialAccident(Context context, AccidentInfo info) {
        Log.i(TAG, "Potential accident: " + info.accidentId);
    }

    @Override
    public void onAccident(Context context, AccidentInfo info) {
        Log.i(TAG, "Accident: " + info.accidentId);
    }

    /**
     * Only logs the two new flag values; nothing in the app acts on them.
     */
    @Override
    public void onGallevoSettingsConfigChanged(Context context, boolean collectSensorData,
                                               boolean refineDriveDetectionWithGPS) {
        Log.i(TAG, "Settings changed: errors " + collectSensorData + ", warnings " + refineDriveDetectionWithGPS);
    }
}
