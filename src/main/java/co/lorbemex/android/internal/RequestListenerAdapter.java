/*
 * Forwards request-listener calls to the host Application, whose application context must
 * implement UjetRequestListener, while holding the Application only weakly. Once the Application
 * has been collected, each call degrades: the push-token request returns null and the signing
 * request completes at once with a null token.
 */
package co.lorbemex.android.internal;

import android.app.Application;

import co.lorbemex.android.UjetPayloadType;
import co.lorbemex.android.UjetRequestListener;
import co.lorbemex.android.UjetTokenCallback;

import java.lang.ref.WeakReference;
import java.util.Map;

final class RequestListenerAdapter implements UjetRequestListener {

    /**
     * Weak, so the adapter alone does not keep the Application reachable.
     */
    private WeakReference<Application> applicationRef;

    RequestListenerAdapter(Application application) {
        applicationRef = new WeakReference<Application>(application);
    }

    private UjetRequestListener getListener() {
        // The cast further down is applied to the application context, not to the Application
        // passed in; a context that does not implement the listener throws ClassCastException.
        final Application application = getApplication();
        if (application == null) {
            return null;
        }

        // The application is expected to implement UjetRequestListener
        return (UjetRequestListener) application.getApplicationContext();
    }

    public Application getApplication() {
        return applicationRef.get();
    }

    @Override
    public String onRequestPushToken() {
        UjetRequestListener listener = getListener();
        if (listener == null) {
            return null;
        }
        return listener.onRequestPushToken();
    }

    @Override
    public void onSignPayloadRequest(Map<String, Object> payload, UjetPayloadType payloadType, UjetTokenCallback tokenCallback) {
        UjetRequestListener listener = getListener();
        if (listener == null) {
            // The callback still fires, with null, so whatever waits on the token can go on.
            tokenCallback.onToken(null);
            return;
        }
        listener.onSignPayloadRequest(payload, payloadType, tokenCallback);
    }

}
