package com.jalvibex.library.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.jalvibex.library.serverapi.data.network.NetworkStatus;

import java.util.HashMap;

/** Facts about the device: its screen density, its network and what a report says of it. */
public class DeviceInfoProvider {

    private final Context context;

    public DeviceInfoProvider(Context context) {
        this.context = context;
    }

    /** Pixels per density-independent point. */
    public float getPixelRatio(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public NetworkStatus getNetworkStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (caps == null) {
            return NetworkStatus.NotReachable;
        }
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
        return getDisplay(context).getRotation() * 90;
    }

    private static Display getDisplay(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    /** The device as a report names it. */
    public HashMap<String, String> getDeviceInfo() {
        HashMap<String, String> info = new HashMap<>();
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("model", Build.MODEL);
        info.put("os_version", Build.VERSION.RELEASE);
        info.put("api_level", String.valueOf(Build.VERSION.SDK_INT));
        info.put("app_package", context.getPackageName());
        return info;
    }
}
