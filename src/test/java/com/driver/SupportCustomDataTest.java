/*
 * Starts support with a menu key and custom data against the stub API server, then places the
 * instant call and runs its service. The test waits until the server has stored two custom-data
 * records under that call. One record must carry the plain order entry and the other a token that
 * verifies with the signing secret from the app's string resources.
 */
package com.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.driver.stubs.SupportApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.nio.charset.StandardCharsets;
import java.util.List;

import co.lorbemex.android.R;
import co.lorbemex.android.Ujet;
import co.lorbemex.android.UjetCustomData;

/** The custom data that the app starts support with reaches the server, beside the app-signed data, once the call connects. */
@RunWith(RobolectricTestRunner.class)
public class SupportCustomDataTest {

    @Test
    public void theStartsCustomDataIsSentWhenTheCallConnects() throws Exception {
        SupportApiServer server = SupportApiServer.start();
        Context app = RuntimeEnvironment.getApplication();
        UjetCustomData data = new UjetCustomData();
        // This entry should come back on the server as data.order.value.
        data.put("order", "Order", "order-7");
        // The menu key is a direct access to "Fare question": its channels show at once.
        FragmentActivity support = SupportScreens.open(() -> Ujet.startWithMenuKeyAndCustomData("fare", data));
        View callNow = SupportScreens.waitFor(() -> {
            View channel = support.findViewById(R.id.channel_instant_call);
            return channel != null && channel.isShown() ? channel : null;
        });
        // Granted before the click, so the call is not held up by a microphone permission request.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        callNow.performClick();
        SupportScreens.idle(40);
        // Runs the service that the call button started, which is what brings the call to
        // connected.
        SupportScreens.runCall(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // Keys of server.stored are resource paths, so the id from the last call request gives the
        // custom-data path; for example id 12 gives calls/12/custom_data.
        String custom = "calls/" + SupportScreens.waitFor(server::lastCall).getInt("id") + "/custom_data";
        // Waits for both records, since they can arrive separately; a list of one would make
        // sent.get(1) throw.
        List<JSONObject> sent = SupportScreens.waitFor(() -> server.stored.containsKey(custom) && server.stored.get(custom).size() == 2
                ? server.stored.get(custom) : null);
        // Hung up before the asserts, so a failing assertion cannot leave the call running into
        // later tests.
        SupportScreens.hangUp();

        assertNotNull(custom, sent);
        // The two records come in no fixed order, so the signed flag tells them apart.
        JSONObject plain = sent.get(0).getBoolean("signed") ? sent.get(1) : sent.get(0);
        JSONObject signed = sent.get(0).getBoolean("signed") ? sent.get(0) : sent.get(1);
        assertEquals("order-7", plain.getJSONObject("data").getJSONObject("order").getString("value"));
        // The signed record passes when verifyJwt returns a value for the UTF-8 bytes of the
        // signing secret.
        assertNotNull(SupportApiServer.verifyJwt(signed.getString("signed_data"),
                app.getString(R.string.support_signing_secret).getBytes(StandardCharsets.UTF_8)));
    }
}
