/*
 * Arguments for an in-app IVR call: the call id, and whether the call was started from a link,
 * read from the JSON keys call_id and link.
 */
package co.lorbemex.android.clean.entity.inappivrcall;

import co.lorbemex.android.libs.json.JsonField;

public class InAppIvrCallArgs {

    @JsonField(name = "call_id")
    public int callId;

    @JsonField(name = "link")
    public boolean isStartedFromLink;

    public InAppIvrCallArgs() {
    }

    public InAppIvrCallArgs(int callId, boolean isStartedFromLink) {
        this.callId = callId;
        this.isStartedFromLink = isStartedFromLink;
    }

}
