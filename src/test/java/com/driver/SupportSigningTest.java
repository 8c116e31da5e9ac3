/*
 * Checks the app's payload signing for support. sign calls onSignPayloadRequest and collects the
 * token through the callback, and the token is then verified with the secret that SupportApiServer
 * checks. One test stores the driver's fields in the "prefs" shared preferences and expects them
 * as claims; the other stores nothing and expects the payload as it was given.
 */
package com.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.driver.stubs.SupportApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import co.lorbemex.android.UjetPayloadType;
import co.lorbemex.android.UjetTokenCallback;

/** What the app answers in-app support: payloads signed with the driver's fields that UJETHandler stored. */
@RunWith(RobolectricTestRunner.class)
public class SupportSigningTest {

    /**
     * Must match the secret the app signs with, or verifyJwt rejects the token.
     */
    private static final byte[] COMPANY_SECRET = "driver-support-dev-secret".getBytes(StandardCharsets.UTF_8);

    private static String sign(MainApplication app) {
        // A one-element array lets the anonymous callback hand back a value.
        final String[] token = new String[1];
        app.onSignPayloadRequest(Collections.<String, Object>singletonMap("name", "Mobile User"),
                UjetPayloadType.AuthToken, new UjetTokenCallback() {
                    @Override
                    public void onToken(String t) {
                        token[0] = t;
                    }

                    @Override
                    public void onError() {
                    }
                });
        // Null if the callback came only after onSignPayloadRequest returned, or if onError was
        // called instead.
        return token[0];
    }

    @Test
    public void signsTheStoredDriverFieldsSoThatTheSupportServerAcceptsThem() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the values are stored before signing starts.
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putString("ujet_id", "driver-42").putString("ujet_name", "Ana Ruiz")
                .putString("ujet_email", "ana@example.com").commit();

        // The payload passed in only has a name, so the identifier and email claims can only come
        // from the stored fields.
        String jwt = sign(app);
        JSONObject claims = SupportApiServer.verifyJwt(jwt, COMPANY_SECRET);

        assertNotNull(claims);
        assertEquals("driver-42", claims.getString("identifier"));
        assertEquals("Ana Ruiz", claims.getString("name"));
        assertEquals("ana@example.com", claims.getString("email"));
    }

    @Test
    public void withoutStoredFieldsThePayloadOfSupportIsSignedAsItIs() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

        // A null result from verifyJwt would make the next line throw.
        JSONObject claims = SupportApiServer.verifyJwt(sign(app), COMPANY_SECRET);

        assertEquals("Mobile User", claims.getString("name"));
        // Without stored fields no identifier claim is added.
        assertEquals(false, claims.has("identifier"));
    }
}
