package androidx.webkit;

/**
 * Stand-in for androidx.webkit's WebViewFeature (the library is not served here): only the members
 * the chat part's article screen calls. Force-dark is the platform's own WebSettings setting,
 * which this API level supports.
 */
public final class WebViewFeature {
    public static final String FORCE_DARK = "FORCE_DARK";

    private WebViewFeature() {}

    public static boolean isFeatureSupported(String feature) {
        // This never asks the WebView: FORCE_DARK is always supported.
        return FORCE_DARK.equals(feature);
    }
}
