/*
 * Holds the library's one session with its server: a Retrofit client built on first use from the
 * manifest's server URL, and the last createSession answer. The request handler builds a
 * CreateSessionRequest from the LibraryContext's app token, uuid and platform, sends it
 * synchronously and stores the body, which other code reads through getCreateSessionResponse. Both
 * fields are volatile, so a response stored by one thread is seen by the others.
 */
package com.jalvibex.library.send;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.jalvibex.library.LibraryContext;
import com.jalvibex.library.serverapi.JalvibexService;
import com.jalvibex.library.serverapi.data.CreateSessionRequest;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.task.bundle.IJalvibexSessionRequestHandler;
import com.jalvibex.library.util.Logger;

import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

/**
 * The library's session with its server, whose address is the app's manifest meta-data
 * com.jalvibex.library.SERVER_URL.
 */
public class JalvibexSession {

    private static final String TAG = "JalvibexSession";
    /**
     * Built when the class loads; its contents are filled in later, once a LibraryContext exists.
     */
    private static final JalvibexSession instance = new JalvibexSession();

    private volatile Retrofit retrofit;
    private volatile CreateSessionResponse createSessionResponse;

    private final IJalvibexSessionRequestHandler requestHandler = new IJalvibexSessionRequestHandler() {
        @Override
        public void get() {
            LibraryContext context = LibraryContext.getInstance();
            CreateSessionRequest request = new CreateSessionRequest();
            request.app_token = context.getAppToken();
            request.uuid = context.getUuid();
            request.platform = context.getPlatform();
            try {
                // execute() blocks, so get() has to run off the main thread. A non-2xx answer
                // gives a null body, which replaces any earlier stored response.
                setCreateSessionResponse(getRetrofit().create(JalvibexService.class).createSession(request).execute().body());
            } catch (Exception e) {
                Logger.error(TAG, "Failed to create a session", e);
            }
        }
    };

    public static JalvibexSession getInstance() {
        return instance;
    }

    /** Null while the library isn't started. */
    public IJalvibexSessionRequestHandler getRequestHandler() {
        // Example: before LibraryContext.getInstance() returns a context, callers get null and
        // have to check for it.
        return LibraryContext.getInstance() == null ? null : requestHandler;
    }

    /**
     * Synchronized, so concurrent first calls build one client; the URL is read only once, so a
     * changed meta-data value takes effect only in a new process.
     */
    public synchronized Retrofit getRetrofit() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(getServerUrl())
                    .addConverterFactory(MoshiConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

    private static String getServerUrl() {
        try {
            LibraryContext context = LibraryContext.getInstance();
            ApplicationInfo info = context.getContext().getPackageManager()
                    .getApplicationInfo(context.getContext().getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the app declares no meta-data, and getString returns null when
            // the key is absent; either way no client is built. Retrofit also rejects a base URL
            // whose path doesn't end in '/'.
            return info.metaData.getString("com.jalvibex.library.SERVER_URL");
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so this only turns a checked exception
            // into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    public CreateSessionResponse getCreateSessionResponse() {
        return createSessionResponse;
    }

    public void setCreateSessionResponse(CreateSessionResponse response) {
        createSessionResponse = response;
    }
}
