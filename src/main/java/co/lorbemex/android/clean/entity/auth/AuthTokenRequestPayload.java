/*
 * A plain holder whose three public fields are written under the JSON keys named by @JsonField;
 * any field left unset stays null.
 */
package co.lorbemex.android.clean.entity.auth;

import co.lorbemex.android.libs.json.JsonField;

/**
 * The end user's fields in the payload of the JWT that the host signs for authentication.
 */
public class AuthTokenRequestPayload {
    @JsonField(name = "identifier")
    public String identifier;
    @JsonField(name = "name")
    public String name;
    @JsonField(name = "email")
    public String email;
}
