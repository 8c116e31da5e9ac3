package androidx.webkit;

import android.webkit.WebSettings;

/**
 * Stand-in for androidx.webkit's WebSettingsCompat (the library is not served here): only the
 * members the chat part's article screen calls, handed on to the platform's WebSettings.
 */
public final class WebSettingsCompat {
    public static final int FORCE_DARK_OFF = WebSettings.FORCE_DARK_OFF;
    public static final int FORCE_DARK_AUTO = WebSettings.FORCE_DARK_AUTO;
    public static final int FORCE_DARK_ON = WebSettings.FORCE_DARK_ON;

    private WebSettingsCompat() {}

    @SuppressWarnings("deprecation")
    public static void setForceDark(WebSettings settings, int forceDarkMode) {
        // There is no support check here, unlike androidx, which throws
        // UnsupportedOperationException without FORCE_DARK.
        settings.setForceDark(forceDarkMode);
    }
}
