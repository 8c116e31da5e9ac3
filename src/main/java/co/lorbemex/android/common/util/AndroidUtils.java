/*
 * Static helpers over Android system services and the package manager. They look up string
 * resources by name, check the foreground app and top activities, and read the app label, manifest
 * metadata and version name. They also give the user a short alert chosen by ringer mode. Each
 * method works from the given context's application context or package name and keeps no state.
 * Several lookups answer with null, false or a fallback string when the system cannot supply a
 * value.
 */
package co.lorbemex.android.common.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.lorbemex.android.libs.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public final class AndroidUtils {

    @Nullable
    public static String getStringByName(@NonNull Context context, @NonNull String stringName) {
        // getIdentifier returns 0 when this package has no string resource of that name, so a
        // missing name such as welcome_title gives null.
        int resId = context.getResources().getIdentifier(stringName, "string", context.getPackageName());

        if (resId == 0) { // no resource found for given stringName
            return null;
        }

        return context.getString(resId);
    }

    public static boolean isAppInForeground(@NonNull Context context) {
        ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }

        // From API 20 the check is whether any process with foreground importance lists this
        // package. Older versions compare the package of the top activity of the single most
        // recent task.
        if (Build.VERSION.SDK_INT >= 20) {
            List<ActivityManager.RunningAppProcessInfo> runningTasks = am.getRunningAppProcesses();
            // A null process list counts as not in the foreground.
            if (runningTasks == null) {
                return false;
            }
            for (ActivityManager.RunningAppProcessInfo appProcessInfo : runningTasks) {
                if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : appProcessInfo.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } else {
            @SuppressWarnings("deprecation")
            List<ActivityManager.RunningTaskInfo> runningTaskInfoList = am.getRunningTasks(1);
            ComponentName componentInfo = runningTaskInfoList.get(0).topActivity;
            // contains is used rather than equals, so a top-activity package that includes this
            // package name as a substring also counts.
            return componentInfo.getPackageName().contains(context.getPackageName());
        }
    }

    @SafeVarargs
    public static boolean isActivityOnTop(@NonNull Context context, @NonNull Class<? extends Activity>... classes) {
        ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }

        // Collects the top activity of every running task the manager reports, not just the
        // frontmost one, so a class counts as on top if it heads any task.
        List<String> componentNames = new ArrayList<>();
        List<ActivityManager.RunningTaskInfo> runningTaskInfoList =  am.getRunningTasks(Integer.MAX_VALUE);
        int numActivities = runningTaskInfoList.size();
        for (int i = 0; i < numActivities; ++i) {
            String item = runningTaskInfoList.get(i).topActivity.toString();
            componentNames.add(0, item);
        }

        for (Class clazz : classes) {
            // Builds the same text ComponentName.toString produces, such as
            // ComponentInfo{com.example/com.example.MainActivity}, so it can be matched against
            // the collected names.
            String component = "ComponentInfo{" + context.getPackageName() + "/" + clazz.getName() + "}";
            if (componentNames.contains(component)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("WeakerAccess") // This is a public API
    public static String getAppName(@NonNull Context context) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo info = null;
        try {
            info = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            // Swallow Error.
        }
        // The label is a CharSequence cast to String; "Unknown" is returned when the package
        // lookup failed.
        return (String) (info != null ? pm.getApplicationLabel(info) : "Unknown");
    }

    @SuppressWarnings("WeakerAccess") // This is a public API
    public static String getMetaData(@NonNull Context context, String key) {
        try {
            String pkg = context.getApplicationContext().getPackageName();
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            // GET_META_DATA is needed for appInfo.metaData to be filled; without it the bundle is
            // null.
            ApplicationInfo appInfo = packageManager.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
            if (appInfo == null) {
                return null;
            }
            Bundle bundle = appInfo.metaData;
            return null == bundle ? null : bundle.getString(key);
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            Logger.error(e, "%s not found", key);
        }
        return null;
    }

    public static String getVersionName(@NonNull Context context) {
        try {
            String pkg = context.getApplicationContext().getPackageName();
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(pkg, 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            return "Unknown Version";
        }
    }

    // Play a notification sound in normal ringer mode, or vibrate in vibrate mode
    public static void alertUser(@Nullable Context context) {
        AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }
        // Silent mode does nothing. Vibrate mode vibrates for 500 ms if a vibrator exists, and
        // normal mode plays the default notification sound. Any other mode value takes no action.
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                // Silent. No need to vibrate
                break;

            case AudioManager.RINGER_MODE_VIBRATE:
                Vibrator vibrator = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    vibrator.vibrate(500L);
                }
                break;

            case AudioManager.RINGER_MODE_NORMAL:
                try {
                    //noinspection deprecation
                    Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    RingtoneManager.getRingtone(context.getApplicationContext(), ringtoneUri).play();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
