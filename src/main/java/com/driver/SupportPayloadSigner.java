/*
 * Builds a compact JWT and returns it through the callback. The claims start as a copy of the
 * payload map, and stored driver fields that are set overwrite payload keys of the same name. The
 * header and claims are encoded as unpadded base64url and joined with a dot, and HMAC-SHA256 signs
 * that text with the string resource's bytes as the key.
 */
package com.driver;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import co.lorbemex.android.UjetTokenCallback;

/**
 * Signs the support part's payloads for {@link MainApplication#onSignPayloadRequest}: the payload
 * plus the signed-in driver's fields that UJETHandler stored (prefs "prefs", keys ujet_*), as an
 * HS256 JWT with the company's signing secret.
 */
final class SupportPayloadSigner {

    private SupportPayloadSigner() {
    }

    static void sign(Context context, Map<String, Object> payload, UjetTokenCallback callback) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Any exception raised while building or signing goes to onError, so the callback still
        // gets an answer when building fails.
        try {
            JSONObject claims = new JSONObject(payload);
            putIfSet(claims, "identifier", prefs.getString("ujet_id", null));
            putIfSet(claims, "name", prefs.getString("ujet_name", null));
            putIfSet(claims, "email", prefs.getString("ujet_email", null));
            putIfSet(claims, "phone", prefs.getString("ujet_phone", null));
            putIfSet(claims, "order_id", prefs.getString("ujet_order_id", null));
            putIfSet(claims, "app_version", prefs.getString("ujet_app_version", null));
            // Both times are seconds since the epoch, as JWT expects; exp lies 600 seconds, ten
            // minutes, after iat.
            claims.put("iat", System.currentTimeMillis() / 1000);
            claims.put("exp", System.currentTimeMillis() / 1000 + 600);
            String header = encode("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
            String body = encode(claims.toString().getBytes(StandardCharsets.UTF_8));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(context.getString(R.string.support_signing_secret)
                    .getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String signature = encode(mac.doFinal((header + "." + body).getBytes(StandardCharsets.UTF_8)));
            callback.onToken(header + "." + body + "." + signature);
        } catch (Exception e) {
            callback.onError();
        }
    }

    private static void putIfSet(JSONObject claims, String key, String value) throws org.json.JSONException {
        // Unset fields are left out instead of being written as JSON null.
        if (value != null) {
            claims.put(key, value);
        }
    }

    private static String encode(byte[] bytes) {
        // URL_SAFE, NO_PADDING and NO_WRAP give unpadded base64url on a single line, as JWT
        // segments need: 3 bytes give 4 characters and 4 bytes give 6.
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
