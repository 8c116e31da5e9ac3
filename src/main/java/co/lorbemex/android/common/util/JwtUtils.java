/*
 * Decodes the payload of a JSON Web Token from its URL-safe Base64 middle segment. It also checks
 * a token's shape: three dot-separated parts whose payload decodes to a JSON object.
 */
package co.lorbemex.android.common.util;

import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class JwtUtils {

    private static String decodeBase64(String base64Url) {
        try {
            byte[] bytes = Base64.decode(base64Url, Base64.URL_SAFE);
            if (bytes == null) {
                return null;
            }
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // Malformed Base64 throws IllegalArgumentException, which becomes null like any other
            // decode failure.
            return null;
        }
    }

    public static String getPayload(@NonNull String jwtToken)  {
        // Expects at least one dot, as isValidJwt checks; with none, index 1 does not exist and
        // the access throws.
        String[] jwtData = jwtToken.split("\\.");
        String payload = jwtData[1];
        return decodeBase64(payload);
    }

    public static boolean isValidJwt(@NonNull String jwtToken) {
        if (TextUtils.isEmpty(jwtToken)) {
            return false;
        }

        String[] parts = jwtToken.split("\\.");
        // split drops trailing empty strings, so "a.b." yields two parts and is rejected.
        if (parts.length != 3) {
            return false;
        }

        String payload = JwtUtils.decodeBase64(parts[1]);
        if (payload == null) {
            return false;
        }

        try {
            JSONObject json = new JSONObject(payload);
        } catch (JSONException e) {
            return false;
        }

        return true;
    }
}
