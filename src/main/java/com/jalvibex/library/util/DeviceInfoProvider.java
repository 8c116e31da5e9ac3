package com.jalvibex.library.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;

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
