/*
 * Hooks a JavaScript bridge and a wrapping WebViewClient into WebViews, and finds WebViews by
 * watching activity view hierarchies. When an activity starts, the lifecycle listener walks its
 * decor view, tracking each WebView and views from two fixed package prefixes with the
 * ViewMaskTracker. Up to API 28 it also wraps each ViewGroup's hierarchy listener, so children
 * added later are handled the same way and removed subtrees are unhooked. injectBridge finds the
 * WebView's current client (directly from API 26, otherwise by reflection into the provider),
 * wraps it once, installs the wrapper and attaches listeners from a HiddenViewTracker. The static
 * hierarchyDisabled flag is shared by all instances.
 */
package com.jalvibex.library.webview;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvibex.library.LibraryContext;
import com.jalvibex.library.events.ActivityEventListener;
import com.jalvibex.library.network.ajax.JsNetworkListener;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.Throwables;
import com.jalvibex.library.views.HiddenViewTracker;
import com.jalvibex.library.views.ViewMaskTracker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WebViewInjector {
    private static final String TAG = "h";

    /**
     * Pairs the client read from a WebView with whether the read succeeded; found is false when
     * the client's location could not be read, and below API 26 a null client with found true is
     * possible.
     */
    private static class ClientInfo {
        public ClientInfo(WebViewClient client, boolean found) {
            this.client = client;
            this.found = found;
        }

        WebViewClient client;
        boolean found;
    }

    /**
     * Callers register this through getLifecycleListener. Each activity start re-walks the whole
     * decor view, and repeating this installs no second wrapper because hookHierarchy skips
     * listeners that are already wrappers.
     */
    private final ActivityEventListener lifecycleListener = new ActivityEventListener() {
        @Override
        public void onActivityStarted(Activity activity) {
            View activityRoot = activity.getWindow().getDecorView();

            if (activityRoot instanceof ViewGroup) {
                hookHierarchy((ViewGroup) activityRoot);
            }
        }
    };

    public WebViewInjector() { }

    public void injectBridge(WebView webView, HiddenViewTracker hiddenViewTracker) {
        // JavaScript is enabled before the client check, so it stays enabled even when the method
        // returns early.
        webView.getSettings().setJavaScriptEnabled(true);

        ClientInfo clientInfo = findClientInfo(webView);
        if (!clientInfo.found) {
            return;
        }

        // Removing each name before adding it makes repeated calls replace the interface instead
        // of leaving an older object bound.
        webView.removeJavascriptInterface("JalvibexJsListener");
        webView.addJavascriptInterface(hiddenViewTracker.getViewsListener(), "JalvibexJsListener");

        webView.removeJavascriptInterface("JalvibexNetworkJsListener");
        webView.addJavascriptInterface(new JsNetworkListener(), "JalvibexNetworkJsListener");

        JalvibexWebViewClient client;

        // A client that is already the wrapper is reused, so repeated calls neither double-wrap
        // nor register the exist bridge again; the zoom and page listeners below are reset on both
        // paths.
        if (clientInfo.client instanceof JalvibexWebViewClient) {
            client = (JalvibexWebViewClient)clientInfo.client;
        } else {
            // The wrapper takes the previous client, which can be null on the pre-API-26 path, and
            // its exist listener is exposed to page scripts under its own name.
            client = new JalvibexWebViewClient(clientInfo.client);

            webView.addJavascriptInterface(new JalvibexExistBridge(client.getExistListener()), "JalvibexExistListener");

            setClient(webView, client);

            // The page may have finished loading before our client was installed.
            if (webView.getProgress() == 100 && webView.getUrl() != null) {
                client.checkJalvibexExists(webView);
            }
        }

        client.setZoomListener(hiddenViewTracker.getScrollListener());
        client.setPageListener(hiddenViewTracker.getPageListener());
    }

    /**
     * Process-wide: once reading the hierarchy listener fails with access denied, every later hook
     * and unhook skips reading and installing hierarchy listeners.
     */
    private static boolean hierarchyDisabled;

    public ActivityEventListener getLifecycleListener() {
        return lifecycleListener;
    }

    /**
     * True only when the client found by findClientInfo is the wrapper; a client that could not be
     * found counts as not wrapped.
     */
    public static boolean isWrapped(WebView webView) {
        ClientInfo clientInfo = findClientInfo(webView);
        return clientInfo.client instanceof JalvibexWebViewClient;
    }

    private static boolean setClientReflectively(WebView webView, WebViewClient client) {
        try {
            // The steps run in order: ensure the provider exists, read it, then call its client
            // setter. Any reflective failure returns false so setClient can fall back.
            WebViewReflection.getEnsureProviderMethod().invoke(webView);
            Object provider = WebViewReflection.getProviderField().get(webView);
            WebViewReflection.getSetClientMethod(provider.getClass()).invoke(provider, client);
            return true;
        } catch (Exception e) { // Any failure means the reflective path is unavailable.
            return false;
        }
    }

    private static void setClient(WebView view, WebViewClient client) {
        // Only subclasses of WebView take the reflective paths, and an exact WebView goes straight
        // to setWebViewClient. Writing the client through the provider bypasses any subclass
        // override of setWebViewClient.
        boolean libraryWebView = WebView.class.equals(view.getClass());

        if (!libraryWebView) {
            try {
                // An exception while checking the known class skips to the second reflective
                // attempt below, which also runs after the first attempt returns false.
                boolean sdk26Web = WebViewReflection.getKnownWebViewClass().isInstance(view);
                if (sdk26Web && setClientReflectively(view, client)) {
                    return;
                }
            } catch (Exception e) {
                // Unable to get provider.
            }

            if (setClientReflectively(view, client)) {
                return;
            }
        }

        // Fallback to the regular way.
        view.setWebViewClient(client);
    }

    private static ClientInfo findClientInfo(WebView webView) {
        // Since API 26 the client is available directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WebViewClient client = webView.getWebViewClient();
            return new ClientInfo(client, true);
        }

        WebViewClient client = null;
        boolean found = false;

        try {
            // Below API 26 the provider's class name decides where the client lives: a proxy
            // provider's inner object or a callback proxy; any other provider yields not found.
            Object provider = WebViewReflection.getProviderField().get(webView);
            String providerClassName = provider.getClass().getName();

            Object resultValue = null;
            Class<?> resultClass = null;

            if (WebViewReflection.isProxyProviderName(providerClassName)) {
                // Read the client through the provider's inner object, falling back to its getter.
                try {
                    Object proxyProvider = WebViewReflection.getProxyProviderField(provider.getClass()).get(provider);
                    resultValue = WebViewReflection.getClientField(proxyProvider.getClass()).get(proxyProvider);
                } catch (NoSuchFieldException e) {
                    Logger.error(TAG, "Failed to get WebClient field from WebView provider.", e);
                    // When the inner field is missing, the provider's public getWebViewClient
                    // method is called instead.
                    Method getClientMethod = provider.getClass().getMethod("getWebViewClient");
                    resultValue = getClientMethod.invoke(provider);
                }

                // A value of another type is recorded and makes the result not found below; a null
                // value leaves resultClass null and counts as found with a null client.
                if (resultValue instanceof WebViewClient) {
                    return new ClientInfo((WebViewClient) resultValue, true);
                } else if (resultValue != null) {
                    resultClass = resultValue.getClass();
                }
            } else if (WebViewReflection.isCallbackProxyProviderName(providerClassName)) {
                // The client is held by the provider's callback proxy.
                Field callbackProxyField = WebViewReflection.getCallbackProxyField(provider.getClass());
                Object callbackProxy = callbackProxyField.get(provider);

                if (callbackProxy == null) {
                    Logger.warn(TAG, "callbackProxyValue is null.");
                    return new ClientInfo(null, false);
                }

                Field actualClientField = WebViewReflection.getClientField(callbackProxy.getClass());
                resultValue = actualClientField.get(callbackProxy);

                if (resultValue instanceof WebViewClient) {
                    return new ClientInfo((WebViewClient) resultValue, true);
                } else if (resultValue != null) {
                    resultClass = resultValue.getClass();
                }
            } else {
                // An unknown provider means the client location is unknown, so it is reported as
                // not found.
                Logger.warn(TAG, "Unknown WebView provider type found: " + providerClassName);
                return new ClientInfo(null, false);
            }

            // For example, a null client field gives ClientInfo(null, true), which injectBridge
            // then wraps, while a non-client object gives ClientInfo(null, false) and injectBridge
            // returns early.
            if (resultClass != null) {
                Logger.warn(TAG, "resultValue has type: " + resultClass.getName());
                found = false;
            } else {
                found = true;
            }
        } catch (Exception e) { // Any failure here means the client could not be determined.
            Logger.error(TAG, "getWebViewClient() method failed.", e);
            found = false;
        }

        return new ClientInfo(client, found);
    }

    private static ViewGroup.OnHierarchyChangeListener getHierarchyListener(ViewGroup viewGroup) {
        // Above API 28 no reflective read is attempted, so hookHierarchy installs no listeners
        // there and only walks the existing children.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) { // Not attempted above API 28.
            return null;
        }

        if (hierarchyDisabled) {
            return null;
        }

        Object resultValue = null;
        Class<?> resultClass = null;

        try {
            resultValue = WebViewReflection.getHierarchyListenerField().get(viewGroup);

            if (resultValue instanceof ViewGroup.OnHierarchyChangeListener) {
                return (ViewGroup.OnHierarchyChangeListener) resultValue;
            } else if (resultValue != null) {
                resultClass = resultValue.getClass();
            }
        } catch (Exception e) {
            Logger.error(TAG, "getOnHierarchyChangeListener() method failed.", e);
            // Only an access-denied failure disables later reads; any other failure returns null
            // for this call alone.
            if (Throwables.isAccessDenied(e)) {
                hierarchyDisabled = true;
            }
            return null;
        }

        // A value of an unexpected type is logged and treated as no listener, so hookHierarchy
        // replaces it with a wrapper around null.
        if (resultClass != null) {
            Logger.warn(TAG, "resultValue has type: " + resultClass.getName());
        }

        return null;
    }

    private static void hookHierarchy(ViewGroup viewGroup) {
        ViewGroup.OnHierarchyChangeListener currentListener = getHierarchyListener(viewGroup);
        // The flag is checked again because getHierarchyListener may have set it during this call;
        // a listener that is already a wrapper is not wrapped a second time.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && !hierarchyDisabled && !(currentListener instanceof WrappedHierarchyListener)) {
            viewGroup.setOnHierarchyChangeListener(new WrappedHierarchyListener(currentListener) {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    try {
                        // The base listener behaviour runs first; the catch keeps tracking errors,
                        // including out of memory, from propagating into the view system's add
                        // call.
                        super.onChildViewAdded(parent, child);

                        ViewMaskTracker tracker = LibraryContext.getInstance().getViewMaskTracker();
                        Package pack = child.getClass().getPackage();

                        // A WebView is tracked and not descended into; a view from the listed
                        // packages is tracked with true and likewise not descended into; any other
                        // ViewGroup is hooked recursively.
                        if (child instanceof WebView) {
                            tracker.trackWebView((WebView) child);
                        } else if (isThirdPartyUiPackage(pack)) {
                            tracker.trackView(child, true);
                        } else if (child instanceof ViewGroup) {
                            hookHierarchy((ViewGroup)child);
                        }
                    } catch (Exception | OutOfMemoryError e) {
                        Logger.error(TAG, "Failed to handle ChildViewAdded event", e);
                    }
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                    try {
                        super.onChildViewRemoved(parent, child);

                        if (child instanceof ViewGroup) {
                            // Restores the original listeners throughout the removed subtree, so a
                            // detached subtree no longer carries the wrappers.
                            unhookHierarchy((ViewGroup)child);
                        }
                    } catch (Exception | OutOfMemoryError e) {
                        Logger.error(TAG,"Failed to handle ChildViewRemoved event", e);
                    }
                }
            });
        }

        // Make sure to mask already added views
        ViewMaskTracker tracker = LibraryContext.getInstance().getViewMaskTracker();

        // Children present before the hook follow the same rules as children added later, so a
        // subtree is covered whether it was attached before or after the listener was installed;
        // this walk runs even when no listener was installed.
        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            View child = viewGroup.getChildAt(i);
            if (child != null) {
                Package pack = child.getClass().getPackage();
                if (child instanceof WebView) {
                    tracker.trackWebView((WebView) child);
                } else if (isThirdPartyUiPackage(pack)) {
                    tracker.trackView(child, true);
                } else if (child instanceof ViewGroup) {
                    hookHierarchy((ViewGroup) child);
                }
            }
        }
    }

    /**
     * Matches by package-name prefix; a class with no package information returns false, so such a
     * view is treated like any other view.
     */
    public static boolean isThirdPartyUiPackage(Package pack) {
        if (pack == null) {
            return false;
        }

        return pack.getName().startsWith("com.stripe.android.view") ||
                pack.getName().startsWith("com.braintreepayments");
    }

    private static void unhookHierarchy(ViewGroup viewGroup) {
        ViewGroup.OnHierarchyChangeListener currentListener = getHierarchyListener(viewGroup);

        // Only a wrapper is replaced, by the listener it wrapped, so unwrapped groups keep their
        // listener; recursion continues through every child ViewGroup regardless.
        if (currentListener instanceof WrappedHierarchyListener) {
            viewGroup.setOnHierarchyChangeListener(((WrappedHierarchyListener)currentListener).getOriginalListener());
        }

        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                unhookHierarchy((ViewGroup) child);
            }
        }
    }
}
