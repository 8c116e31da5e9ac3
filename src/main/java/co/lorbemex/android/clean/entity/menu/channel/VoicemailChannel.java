/*
 * A channel derived from a voice call channel that copies its voicemail reason. It is enabled only
 * when that reason is non-empty.
 */
package co.lorbemex.android.clean.entity.menu.channel;

public final class VoicemailChannel extends Channel {

    public String voicemailReason;

    public VoicemailChannel(VoiceCallChannel parentChannel) {
        super(parentChannel);
        this.enabled = parentChannel.hasVoicemailReason();
        this.voicemailReason = parentChannel.voicemailReason;
    }

}
