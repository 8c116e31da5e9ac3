/*
 * Groups the contact channels a menu offers, read from the keys chat, voice_call, video_call and
 * email. getAvailableChannels builds an ordered list once: email, then chat, then up to four
 * entries derived from the single voice call channel, then video. It caches the list in a
 * transient field and returns the same mutable list on every call. hasAfterHoursDeflection reports
 * whether any of the four stored channels is deflected for the after_hours reason.
 */
package co.lorbemex.android.clean.entity.menu;

import co.lorbemex.android.clean.entity.menu.channel.Channel;
import co.lorbemex.android.clean.entity.menu.channel.ChatChannel;
import co.lorbemex.android.clean.entity.menu.channel.EmailChannel;
import co.lorbemex.android.clean.entity.menu.channel.InstantCallChannel;
import co.lorbemex.android.clean.entity.menu.channel.PhoneCallChannel;
import co.lorbemex.android.clean.entity.menu.channel.ScheduledCallChannel;
import co.lorbemex.android.clean.entity.menu.channel.VideoCallChannel;
import co.lorbemex.android.clean.entity.menu.channel.VoiceCallChannel;
import co.lorbemex.android.clean.entity.menu.channel.VoicemailChannel;
import co.lorbemex.android.libs.json.JsonField;

import java.util.ArrayList;
import java.util.List;

public class Channels {

    @JsonField(name = "chat")
    private ChatChannel chatChannel;

    @JsonField(name = "voice_call")
    private VoiceCallChannel voiceCallChannel;

    @JsonField(name = "video_call")
    private VideoCallChannel videoCallChannel;

    @JsonField(name = "email")
    private EmailChannel emailChannel;

    private transient List<Channel> cachedChannels;

    public final List<Channel> getAvailableChannels() {
        // The list is built on the first call only, and an empty list is cached as well, so later
        // changes to the channel fields are never picked up.
        if (cachedChannels == null) {
            cachedChannels = new ArrayList<>();
            // A channel with a null enabled flag counts as disabled.
            if (emailChannel != null && emailChannel.getEnabled()) {
                cachedChannels.add(emailChannel);
            }
            if (chatChannel != null && Boolean.TRUE.equals(chatChannel.getEnabled())) {
                cachedChannels.add(chatChannel);
            }
            // The voice channel's own enabled flag is not consulted. Its sub-flags and strings
            // alone decide which scheduled, instant, phone and voicemail entries appear, and each
            // entry copies the parent's shared fields. For example, schedule and instant enabled
            // with no phone number and no voicemail reason yields two entries.
            if (voiceCallChannel != null) {
                if (voiceCallChannel.isScheduleEnabled()) {
                    cachedChannels.add(new ScheduledCallChannel(voiceCallChannel));
                }
                if (voiceCallChannel.isInstantEnabled()) {
                    cachedChannels.add(new InstantCallChannel(voiceCallChannel));
                }
                if (voiceCallChannel.hasPhoneNumber()) {
                    cachedChannels.add(new PhoneCallChannel(voiceCallChannel));
                }
                if (voiceCallChannel.hasVoicemailReason()) {
                    cachedChannels.add(new VoicemailChannel(voiceCallChannel));
                }
            }
            if (videoCallChannel != null && Boolean.TRUE.equals(videoCallChannel.getEnabled())) {
                cachedChannels.add(videoCallChannel);
            }
        }
        return cachedChannels;
    }

    /**
     * Checks email, chat, video and voice in that order and returns at the first deflected one.
     * Enabled flags are ignored here.
     */
    public final boolean hasAfterHoursDeflection() {
        if (emailChannel != null && emailChannel.isAfterHoursDeflected()) {
            return true;
        }
        if (chatChannel != null && chatChannel.isAfterHoursDeflected()) {
            return true;
        }
        if (videoCallChannel != null && videoCallChannel.isAfterHoursDeflected()) {
            return true;
        }
        if (voiceCallChannel != null && voiceCallChannel.isAfterHoursDeflected()) {
            return true;
        }
        return false;
    }

}
