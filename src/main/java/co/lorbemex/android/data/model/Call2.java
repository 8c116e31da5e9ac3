/*
 * Call session mapped from JSON. Its status string is read through CallState to answer the
 * voicemail, active and finished checks, and its provider string falls back to Twilio. Its
 * resource path is calls.
 */
package co.lorbemex.android.data.model;

import co.lorbemex.android.data.enums.CallKind;
import co.lorbemex.android.data.enums.CallState;
import co.lorbemex.android.data.enums.VoipProvider;
import co.lorbemex.android.libs.json.JsonField;

public class Call2 extends Session {
    @JsonField(name = "scheduled_at")
    public String scheduledAt;
    @JsonField(name = "type")
    public String type;
    @JsonField(name = "status")
    public String status;
    @JsonField(name = "fail_reason")
    public String failReason;
    @JsonField(name = "recording_permitted")
    public boolean recordingPermitted;
    @JsonField(name = "agent_sid")
    private String agentSid;
    @JsonField(name = "end_user_sid")
    private String endUserSid;
    @JsonField(name = "voip_provider")
    private String voipProvider;
    @JsonField(name = "key")
    private String key;
    @JsonField(name = "created_at")
    private String createdAt;

    public Call2() {
    }

    /**
     * What the long-wait deflection hands on as its menu: the call's menu id (its deepest pick),
     * which the e-mail deflection looks up for its menu path and a voicemail restarts the call on.
     */
    public final int getWaitSeconds() {
        // Returns Session.getLastMenuId, which is 0 when there are no menus; no seconds are
        // computed here.
        return getLastMenuId();
    }

    public Call2(Integer callId) {
        // Unboxes callId, so a null argument throws NullPointerException; type is set to the
        // incoming kind.
        id = callId;
        type = CallKind.Incoming.value;
    }

    public final boolean isVoicemail() {
        // A status that CallState.fromValue does not map gives null, which counts as not a
        // voicemail.
        CallState status = CallState.fromValue(this.status);

        return status != null
                && (status == CallState.Voicemail
                || status == CallState.VoicemailReceived
                || status == CallState.VoicemailRead);

    }

    @Override
    public final String getResourcePath() {
        return "calls";
    }

    public final boolean isActive() {
        CallState status = CallState.fromValue(this.status);
        if (status == null) {
            return false;
        }

        // Voicemail is in this set as well as in isVoicemail, so a call in that state reports both
        // active and voicemail. The other two voicemail states are not active.
        return status == CallState.Scheduled
                || status == CallState.Queued
                || status == CallState.Assigned
                || status == CallState.Connecting
                || status == CallState.Connected
                || status == CallState.Voicemail
                || status == CallState.ActionOnly;
    }

    public final boolean isFinished() {
        CallState status = CallState.fromValue(this.status);
        // Delegates to CallState.isTerminal; an unmapped status counts as not finished.
        return status != null && status.isTerminal();

    }

    @Override
    public String toString() {
        // Joins type and id with @, so a call with id 7 prints its type string followed by @7, and
        // a null type prints null@7.
        return type + "@" + id;
    }

    public final VoipProvider getVoipProvider() {
        VoipProvider provider = VoipProvider.fromKey(voipProvider);
        // When VoipProvider.fromKey returns null for the stored key, Twilio is used.
        return provider != null ? provider : VoipProvider.Twilio;
    }
}
