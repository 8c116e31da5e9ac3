/*
 * Carries a session token and VoIP provider name, mapped from the JSON fields token and
 * voip_provider.
 */
package co.lorbemex.android.clean.data.session;

import co.lorbemex.android.libs.json.JsonField;

public class SessionData {
    @JsonField(name = "token")
    public String token;

    @JsonField(name = "voip_provider")
    public String voipProvider;
}
