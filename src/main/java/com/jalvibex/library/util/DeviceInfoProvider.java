/*
 * Reads device facts from the platform for the capture and for reports, and derives the capture's
 * frame geometry. getScreenSize builds a square side from the display's longer side and the
 * configured scale and caches it; getScale and getPadding map display pixels into that square.
 * Only refresh drops the cache, so after a display change it has to run before the next size is
 * asked for, or frames keep the old size. Most methods read from the Context they are given; the
 * constructor's context serves only getDeviceInfo.
 */
package com.jalvibex.library.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.jalvibex.library.LibraryContext;
import com.jalvibex.library.screencapture.CaptureType;
import com.jalvibex.library.serverapi.data.network.NetworkStatus;

import java.util.HashMap;

/** Facts about the device: its screen density, its network and what a report says of it. */
public class DeviceInfoProvider {

    private final Context context;
    /** The frame size of a recording, kept until the display changes (refresh). */
    private volatile ScreenSize screenSize;

    public DeviceInfoProvider(Context context) {
        this.context = context;
    }

    /** Pixels per density-independent point. */
    public float getPixelRatio(Context context) {
        // Example: at density 3.0, a 48 dp item is 144 pixels.
        return context.getResources().getDisplayMetrics().density;
    }

    public NetworkStatus getNetworkStatus(Context context) {
        // A missing manager, or no capabilities for the active network, gives NotReachable.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (caps == null) {
            return NetworkStatus.NotReachable;
        }
        // Any transport other than Wi-Fi, such as cellular or ethernet, counts as WWAN.
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? NetworkStatus.ReachableViaWiFi : NetworkStatus.ReachableViaWWAN;
    }

    /** The metrics of the app's display area. */
    public DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /** The metrics of the whole screen, system bars included. */
    public DisplayMetrics getScreenMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        getDisplay(context).getRealMetrics(metrics);
        return metrics;
    }

    public int getScreenWidth(Context context) {
        return getScreenMetrics(context).widthPixels;
    }

    /** The display's rotation in degrees: 0, 90, 180 or 270. */
    public int getDisplayRotation(Context context) {
        // getRotation returns 0 to 3 for ROTATION_0 to ROTATION_270; example: ROTATION_90 (1)
        // times 90 gives 90.
        return getDisplay(context).getRotation() * 90;
    }

    /** The display's rotation as Surface.ROTATION_0 ... ROTATION_270. */
    public int getRotation(Context context) {
        return getDisplay(context).getRotation();
    }

    public DisplayMetrics getCurrentDisplayMetrics(Context context) {
        return getDisplayMetrics(context);
    }

    /**
     * The size of the captured frames: a square as large as the display's longer side times the
     * capture scale (even, as encoders need), so that frames of either orientation fit unchanged.
     */
    public ScreenSize getScreenSize(Context context, CaptureType captureType) {
        // The volatile field is read once into a local, so a concurrent refresh can't make this
        // return null; two threads may both compute the size, with the same result.
        ScreenSize size = screenSize;
        if (size == null) {
            DisplayMetrics metrics = getDisplayMetrics(context);
            // Example: for 1080x2340 at scale 0.5, 2340 times 0.5 is 1170, which is even, so
            // frames are 1170x1170; at scale 0.25, 585 becomes 584, because & ~1 clears the lowest
            // bit.
            int side = Math.round(Math.max(metrics.widthPixels, metrics.heightPixels) * LibraryContext.getInstance().getOptions().getScale()) & ~1;
            size = screenSize = new ScreenSize(side, side);
        }
        return size;
    }

    public ScreenSize getScreenSizeForRecording(Context context) {
        return getScreenSize(context, CaptureType.Video);
    }

    public ScreenSize getScaledScreenSize(Context context) {
        return getScreenSize(context, CaptureType.Video);
    }

    /** Display pixels per frame pixel. */
    public float getScale(Context context, CaptureType captureType) {
        DisplayMetrics metrics = getDisplayMetrics(context);
        // Example: a 1080x2340 display with a 1170 side gives 2340 / 1170 = 2.0 display pixels per
        // frame pixel.
        return (float) Math.max(metrics.widthPixels, metrics.heightPixels) / getScreenSize(context, captureType).getWidth();
    }

    /** The blank margin, in frame pixels, on each side of the display's shorter side in a frame. */
    public int getPadding(Context context, CaptureType captureType) {
        DisplayMetrics metrics = getDisplayMetrics(context);
        // Example: 1080 / 2.0 = 540 frame pixels, so the padding is (1170 - 540) / 2 = 315 on each
        // side. Integer division drops half a pixel when the difference is odd, and a square
        // display gives 0.
        int shortSide = Math.round(Math.min(metrics.widthPixels, metrics.heightPixels) / getScale(context, captureType));
        return Math.max(0, (getScreenSize(context, captureType).getWidth() - shortSide) / 2);
    }

    /** Forgets the frame size, after the display changed. */
    public void refresh() {
        // The next getScreenSize call recomputes the size from the current metrics.
        screenSize = null;
    }

    private static Display getDisplay(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    /** The device as a report names it. */
    public HashMap<String, String> getDeviceInfo() {
        // The keys are the report's names: api_level is the SDK number as text, and os_version is
        // the release name.
        HashMap<String, String> info = new HashMap<>();
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("model", Build.MODEL);
        info.put("os_version", Build.VERSION.RELEASE);
        info.put("api_level", String.valueOf(Build.VERSION.SDK_INT));
        info.put("app_package", context.getPackageName());
        return info;
    }
}
