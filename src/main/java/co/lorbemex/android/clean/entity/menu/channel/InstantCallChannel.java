/*
 * A channel derived from a voice call channel, with enabled taken from that channel's instant
 * flag.
 */
package co.lorbemex.android.clean.entity.menu.channel;

public final class InstantCallChannel extends Channel {

    public InstantCallChannel(VoiceCallChannel parentChannel) {
        super(parentChannel);
        this.enabled = parentChannel.isInstantEnabled();
    }

}
