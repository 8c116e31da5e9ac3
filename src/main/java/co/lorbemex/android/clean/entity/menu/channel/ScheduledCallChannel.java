/*
 * A channel derived from a voice call channel, with enabled taken from its schedule flag and a
 * null flag treated as false.
 */
package co.lorbemex.android.clean.entity.menu.channel;

public final class ScheduledCallChannel extends Channel {

    public ScheduledCallChannel(VoiceCallChannel parentChannel) {
        super(parentChannel);
        this.enabled = parentChannel.isScheduleEnabled();
    }

}
