/*
 * Holds a nonce string and a call id, read from the JSON keys nonce and call_id. The call id is a
 * boxed Integer, so it stays null until set.
 */
package co.lorbemex.android.clean.entity.auth;

import co.lorbemex.android.libs.json.JsonField;

public class InAppIvrAuthNonce {

    @JsonField(name = "nonce")
    private String nonce;

    @JsonField(name = "call_id")
    private Integer callId;

    public InAppIvrAuthNonce() {
    }

    public InAppIvrAuthNonce(String nonce, Integer callId) {
        this.nonce = nonce;
        this.callId = callId;
    }
}
