/*
 * Carries the auth token read from the JSON field auth_token.
 */
package co.lorbemex.android.clean.data.auth;

import co.lorbemex.android.libs.json.JsonField;

public class AuthData {
    @JsonField(name = "auth_token")
    public String authToken;
}
