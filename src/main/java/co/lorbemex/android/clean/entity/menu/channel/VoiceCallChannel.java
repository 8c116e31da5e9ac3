/*
 * A voice call channel with separate boxed flags for instant and scheduled calls, plus an optional
 * voicemail reason and phone number. The is and has methods turn null flags, and null or empty
 * strings, into false, and Channels uses them to decide which derived entries to create.
 */
package co.lorbemex.android.clean.entity.menu.channel;

import android.text.TextUtils;

import co.lorbemex.android.libs.json.JsonField;

public final class VoiceCallChannel extends Channel {

    @JsonField(name = "instant_enabled")
    private Boolean instantEnabled;

    @JsonField(name = "schedule_enabled")
    private Boolean scheduleEnabled;

    @JsonField(name = "voicemail_enabled")
    private Boolean voicemailEnabled;

    /**
     * This field and phoneNumber are package-private so that the derived voicemail and phone
     * channels can copy them.
     */
    @JsonField(name = "voicemail_reason")
    String voicemailReason;

    @JsonField(name = "phone_number")
    String phoneNumber;

    public final boolean isScheduleEnabled() {
        return scheduleEnabled != null && scheduleEnabled;
    }

    public final boolean isInstantEnabled() {
        return instantEnabled != null && instantEnabled;
    }

    public final boolean hasPhoneNumber() {
        return !TextUtils.isEmpty(phoneNumber);
    }

    public final boolean hasVoicemailReason() {
        return !TextUtils.isEmpty(voicemailReason);
    }

}
