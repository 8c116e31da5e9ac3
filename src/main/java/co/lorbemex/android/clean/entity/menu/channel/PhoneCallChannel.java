/*
 * A phone call channel built either from a voice call channel, which copies its phone number and
 * enables it only when that number is non-empty, or from an instant channel, which leaves it
 * always enabled with no number.
 */
package co.lorbemex.android.clean.entity.menu.channel;

public final class PhoneCallChannel extends Channel {

    public String phoneNumber;

    public PhoneCallChannel(InstantCallChannel parentChannel) {
        super(parentChannel);
        this.enabled = Boolean.TRUE;
    }

    public PhoneCallChannel(VoiceCallChannel parentChannel) {
        super(parentChannel);
        this.enabled = parentChannel.hasPhoneNumber();
        this.phoneNumber = parentChannel.phoneNumber;
    }

}
