package co.lorbemex.android.data;

import android.content.Context;
import android.content.SharedPreferences;

import co.lorbemex.android.UjetCustomData;

/**
 * Application settings
 */
public final class AppSettings {
    // Singleton
    private static AppSettings instance;

    public String userName;
    public String userEmail;

    public UjetCustomData customData;

    public final SharedPreferences preferences;

    public boolean skipSplash;

    /** The menu key that a start routes to directly; null shows the whole menu. */
    public String menuKey;
    public String signature;
    /** The language chosen for this session; null takes the device's. */
    public String languageCode;
    public String phoneNumber;
    public boolean faqAllowed;
    public boolean companyRequired;

    private AppSettings(Context context) {
        this.preferences = context.getSharedPreferences("co.lorbemex.android.context",
                Context.MODE_PRIVATE);

        // Read once when created; later changes to "skip_splash" in the file are not picked up.
        this.skipSplash = preferences.getBoolean("skip_splash", false);
    }

    public static AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context);
        }

        return instance;
    }
}
