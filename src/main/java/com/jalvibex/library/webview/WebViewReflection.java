/*
 * Returns reflective handles to WebView and ViewGroup internals by fixed member names, all through
 * Throwables. Each lookup therefore walks the superclasses, makes the member accessible, and
 * throws NoSuchFieldException or NoSuchMethodException when the platform lacks it. The name tests
 * pick which holder field to read from a provider's class name, and getClientField then finds the
 * client field on that holder's class.
 */
package com.jalvibex.library.webview;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvibex.library.util.Throwables;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The framework's private members that reach a web view's client through its provider: the
 * Chromium provider keeps it in its contents client adapter, the older classic one in its callback
 * proxy.
 */
final class WebViewReflection {

    private WebViewReflection() {
    }

    static Field getProviderField() throws NoSuchFieldException {
        return Throwables.findField(WebView.class, "mProvider");
    }

    /**
     * No parameter types are given, so only a zero-argument method with this name matches.
     */
    static Method getEnsureProviderMethod() throws NoSuchMethodException {
        return Throwables.findMethod(WebView.class, "ensureProviderCreated");
    }

    /**
     * The class is a parameter, so the search starts at whatever provider class the caller has.
     */
    static Method getSetClientMethod(Class<?> providerClass) throws NoSuchMethodException {
        return Throwables.findMethod(providerClass, "setWebViewClient", WebViewClient.class);
    }

    /** The class of the web views whose client is set on the provider. */
    static Class<?> getKnownWebViewClass() {
        return WebView.class;
    }

    /**
     * These are substring tests on the class name, so a provider whose name contains neither
     * string makes both return false.
     */
    static boolean isProxyProviderName(String providerClassName) {
        return providerClassName.contains("WebViewChromium");
    }

    static boolean isCallbackProxyProviderName(String providerClassName) {
        return providerClassName.contains("WebViewClassic");
    }

    static Field getProxyProviderField(Class<?> providerClass) throws NoSuchFieldException {
        return Throwables.findField(providerClass, "mContentsClientAdapter");
    }

    static Field getCallbackProxyField(Class<?> providerClass) throws NoSuchFieldException {
        return Throwables.findField(providerClass, "mCallbackProxy");
    }

    static Field getClientField(Class<?> holderClass) throws NoSuchFieldException {
        return Throwables.findField(holderClass, "mWebViewClient");
    }

    /**
     * The lookup starts at ViewGroup, so only ViewGroup and its superclasses are searched.
     */
    static Field getHierarchyListenerField() throws NoSuchFieldException {
        return Throwables.findField(ViewGroup.class, "mOnHierarchyChangeListener");
    }
}
