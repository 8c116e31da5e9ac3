/*
 * Wraps an app's WebViewClient and forwards each overridden callback to it, or to the base class
 * when there is none. Around that, it records page start, finish and errors as network events tied
 * by a per-load request id, and notifies the page and scale listeners. After a page finishes or
 * becomes visible, it checks whether the injected script is present and injects it if not. From
 * KitKat on this uses evaluateJavascript and its result; earlier versions use a javascript: URL
 * that reports back through the exist bridge. When the wrapped client is exactly WebViewClient,
 * intent: URLs are launched as browsable activities.
 */
package com.jalvibex.library.webview;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvibex.library.LibraryContext;
import com.jalvibex.library.R;
import com.jalvibex.library.network.NetworkEventRecorder;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.StringUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

class JalvibexWebViewClient extends WebViewClient {

    private static final String TAG = "b";

    /**
     * May be null; each callback then falls back to the WebViewClient default.
     */
    private WebViewClient delegate;
    private ScrollCallback zoomListener;
    private PageCallback pageListener;

    /**
     * Built once by buildScript and returned as is afterwards; the first call's forced argument
     * fixes both its contents and its wrapper.
     */
    private String cachedScript;
    /**
     * Links a load's Before event to its Complete or error event; null while no load is open.
     */
    private String requestId;
    /**
     * Set only on the pre-KitKat path so existListener can reach the view. It is volatile because
     * the main-thread callback reads it.
     */
    private volatile WeakReference<WebView> webViewRef;

    JalvibexWebViewClient(WebViewClient delegate) {
        this.delegate = delegate;
    }

    void setZoomListener(ScrollCallback zoomListener) {
        this.zoomListener = zoomListener;
    }

    void setPageListener(PageCallback pageListener) {
        this.pageListener = pageListener;
    }

    JalvibexExistCallback getExistListener() {
        return existListener;
    }

    /**
     * The injected script ends by setting window.jalvibexIsExist, so a missing flag means the page
     * still needs the script.
     */
    void checkJalvibexExists(final WebView view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.evaluateJavascript("(function() { return window.jalvibexIsExist; })()", new ValueCallback() {
                @Override
                public void onReceiveValue(Object result) {
                    handleResult((String) result);
                }

                public void handleResult(String result) {
                    // An undefined flag comes back as the JSON text "null". In that case the full
                    // script is injected, including the hidden-view part; otherwise the page only
                    // re-reports hidden views.
                    if ("null".equalsIgnoreCase(result)) {
                        String script = buildScript(true);
                        // Null means a raw script resource could not be read, so nothing is
                        // injected.
                        if (script == null) {
                            return;
                        }
                        view.evaluateJavascript(script, null);
                    } else {
                        view.evaluateJavascript("(function() { window.jalvibex.updateCurrentHiddenViews(); })()", null);
                    }
                }
            });
        } else {
            // Before KitKat there is no result callback, so the page reports back through the
            // JalvibexExistListener bridge, which needs the view kept in webViewRef.
            if (LibraryContext.getInstance().getOptions().isNetworkMonitoringEnabled()) {
                this.webViewRef = new WeakReference<>(view);
                view.loadUrl("javascript: if (window.JalvibexExistListener) {\n" +
                        "window.JalvibexExistListener.onJalvibexExist(window.jalvibexIsExist != null); }");
            }
        }
    }

    /**
     * Runs on the main thread via the bridge. It injects the non-forced javascript: script, which
     * omits the hidden-view part.
     */
    private final JalvibexExistCallback existListener = new JalvibexExistCallback() {
        @Override
        public void onResult(boolean exists) {
            if (!exists) {
                WebView webView = webViewRef.get();

                if (webView != null) {
                    webView.loadUrl(buildScript(false));
                }
            }
        }
    };

    @Override
    public void onPageFinished(WebView view, String url) {
        // Complete is recorded only while the load's id is still open; error paths clear the id,
        // so a failed load gets no Complete.
        if (requestId != null) {
            NetworkEventRecorder.getInstance().recordPageEvent(
                    NetworkEventType.Complete,
                    url,
                    requestId);
            requestId = null;
        }

        if (delegate == null) {
            super.onPageFinished(view, url);
        } else {
            delegate.onPageFinished(view, url);
        }

        if (pageListener != null) {
            pageListener.onPageFinished();
        }

        // onPageCommitVisible also checks on API 23+, so this can run twice per load. The second
        // run finds the flag and only refreshes hidden views.
        checkJalvibexExists(view);
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
        if (handleExternalIntent(view, url)) {
            return true;
        }

        if (delegate == null) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        return delegate.shouldOverrideUrlLoading(view, url);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
        if (handleExternalIntent(view, request.getUrl().toString())) {
            return true;
        }

        if (delegate == null) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        return delegate.shouldOverrideUrlLoading(view, request);
    }

    /**
     * A delegate subclass keeps full control of its URLs. The prefix test covers the 7 characters
     * of "intent:" and ignores case.
     */
    private boolean handleExternalIntent(final WebView view, String url) {
        // intents are only handled when the delegate is a plain WebViewClient
        if (delegate == null || delegate.getClass() != WebViewClient.class) {
            return false;
        }

        if (url == null || !url.regionMatches(true, 0, "intent:", 0, 7)) {
            return false;
        }

        Intent intent;

        try {
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException ex) {
            Log.w(TAG, "Bad URI " + url + ": " + ex.getMessage());
            return false;
        }

        // BROWSABLE plus a null component limits the launch to activities that accept browsable
        // intents, not a component named in the URL.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);

        // drop any selector so that only browsable activities can be reached
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            intent.setSelector(null);
        }

        // also set Browser override in case of forceful external intent
        intent.putExtra("com.android.browser.application_id", view.getContext().getPackageName());

        // On any failure this returns false, and the URL falls through to the delegate's own
        // handling.
        try {
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Log.w(TAG, "No application can handle " + url);
            return false;
        } catch (Exception ex) {
            Logger.error(TAG, "Failed to start activity.", ex);
            return false;
        }

        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // A fresh id per start lets the matching finish or error pair with this start.
        newRequestId();

        NetworkEventRecorder.getInstance().recordPageEvent(
                NetworkEventType.Before,
                url,
                requestId);

        if (delegate == null) {
            super.onPageStarted(view, url, favicon);
        } else {
            delegate.onPageStarted(view, url, favicon);
        }

        if (pageListener != null) {
            pageListener.onPageStarted();
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        if (delegate == null) {
            super.onLoadResource(view, url);
        } else {
            delegate.onLoadResource(view, url);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onPageCommitVisible(WebView view, String url) {
        checkJalvibexExists(view);

        if (delegate == null) {
            super.onPageCommitVisible(view, url);
        } else {
            delegate.onPageCommitVisible(view, url);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (delegate == null) {
            return super.shouldInterceptRequest(view, url);
        }

        return delegate.shouldInterceptRequest(view, url);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (delegate == null) {
            return super.shouldInterceptRequest(view, request);
        }

        return delegate.shouldInterceptRequest(view, request);
    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        if (delegate == null) {
            super.onTooManyRedirects(view, cancelMsg, continueMsg);
        } else {
            delegate.onTooManyRedirects(view, cancelMsg, continueMsg);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // before M the request based callback is not available, so errors are reported here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // An error arriving with no open load still gets a new id, so it is recorded. Clearing
            // the id afterwards keeps onPageFinished from also recording Complete.
            if (requestId == null) {
                newRequestId();
            }

            NetworkEventRecorder.getInstance().recordPageError(errorCode, description, failingUrl, requestId);
            requestId = null;

            if (pageListener != null) {
                pageListener.onPageFailed();
            }
        }

        if (delegate == null) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        } else {
            delegate.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // On API 23+ every resource error, subresources included, closes the current load's id and
        // signals page failure.
        if (requestId == null) {
            newRequestId();
        }

        NetworkEventRecorder.getInstance().recordResourceError(request, error, requestId);
        requestId = null;

        if (delegate == null) {
            super.onReceivedError(view, request, error);
        } else {
            delegate.onReceivedError(view, request, error);
        }

        // Here failure is signalled after the delegate runs, while the older callback signals it
        // before.
        if (pageListener != null) {
            pageListener.onPageFailed();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // HTTP errors signal page failure but record no event and leave requestId open.
        if (delegate == null) {
            super.onReceivedHttpError(view, request, errorResponse);
        } else {
            delegate.onReceivedHttpError(view, request, errorResponse);
        }

        if (pageListener != null) {
            pageListener.onPageFailed();
        }
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        if (delegate == null) {
            super.onFormResubmission(view, dontResend, resend);
        } else {
            delegate.onFormResubmission(view, dontResend, resend);
        }
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        if (delegate == null) {
            super.doUpdateVisitedHistory(view, url, isReload);
        } else {
            delegate.doUpdateVisitedHistory(view, url, isReload);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (delegate == null) {
            super.onReceivedSslError(view, handler, error);
        } else {
            delegate.onReceivedSslError(view, handler, error);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        if (delegate == null) {
            super.onReceivedClientCertRequest(view, request);
        } else {
            delegate.onReceivedClientCertRequest(view, request);
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        if (delegate == null) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        } else {
            delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        if (delegate == null) {
            return super.shouldOverrideKeyEvent(view, event);
        }

        return delegate.shouldOverrideKeyEvent(view, event);
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        if (delegate == null) {
            super.onUnhandledKeyEvent(view, event);
        } else {
            delegate.onUnhandledKeyEvent(view, event);
        }
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        if (delegate == null) {
            super.onScaleChanged(view, oldScale, newScale);
        } else {
            delegate.onScaleChanged(view, oldScale, newScale);
        }

        // The zoom listener runs after the delegate and receives only the two scales.
        if (zoomListener != null) {
            zoomListener.onScaleChanged(oldScale, newScale);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        if (delegate == null) {
            super.onReceivedLoginRequest(view, realm, account, args);
        } else {
            delegate.onReceivedLoginRequest(view, realm, account, args);
        }
    }

    /**
     * Appends config variables, the optional raw scripts and then the existence flag. A forced
     * build is wrapped as an immediately invoked function for evaluateJavascript; otherwise it
     * becomes a javascript: URL for loadUrl. The quoted braces in the pattern produce literal
     * braces around the {0} argument.
     */
    private String buildScript(boolean forced) {
        if (cachedScript == null) {
            try {
                StringBuilder script = new StringBuilder();
                script.append("var MAX_BODY_DATA_LENGTH = ");
                script.append(LibraryContext.getInstance().getMaxBodyDataLength());
                script.append("; ");

                script.append("var jalvibexIsDebug = ");
                script.append(false);
                script.append("; ");

                if (LibraryContext.getInstance().getOptions().isNetworkMonitoringEnabled()) {
                    injectRawScript(R.raw.jalvibex_inject_ajax, script);
                }

                if (forced) {
                    injectRawScript(R.raw.jalvibex_inject_hidden_view, script);
                }

                // Set last, so the flag exists only after the preceding scripts have run without
                // throwing.
                script.append("window.jalvibexIsExist = 1; ");

                if (forced) {
                    cachedScript = StringUtils.formatWithDefaultLocale("(function() '{' {0}'}')()", script.toString());
                } else {
                    cachedScript = StringUtils.formatWithDefaultLocale("javascript: {0}", script.toString());
                }

            } catch (IOException ex) {
                Logger.error(TAG, "Failed to load jalvibex_inject_hidden_view", ex);
            }
        }

        return cachedScript;
    }

    /**
     * Joins lines with spaces so the script fits on one line for a javascript: URL. Lines starting
     * with "//" are dropped because, once joined, such a comment would swallow all later code, so
     * the resource's statements must not depend on line breaks.
     */
    private void injectRawScript(int resourceId, StringBuilder script) throws IOException {
        Context ctx = LibraryContext.getInstance().getContext();
        String raw = IOUtils.toString(ctx.getResources().openRawResource(resourceId), Charset.defaultCharset());
        // Normalizes CRLF first so the split on \n leaves no trailing \r.
        raw = raw.replace("\r\n", "\n");

        for (String line : raw.split("\n")) {
            if (line.startsWith("//")) {
                continue;
            }

            script.append(line);
            script.append(' ');
        }
    }

    private void newRequestId() {
        requestId = UUID.randomUUID().toString();
    }
}
