/*
 * Pairs the channel-menu screen with its presenter. The presenter drives the view through show
 * methods for each channel type, for titles, waiting times and errors. It also drives navigation
 * calls that start a chat or call, open a phone-number input or scheduling picker, send email or
 * close the screen. The view reports channel taps and permission results back, and hasEmailClient
 * and isVoipAvailable let the presenter query the device before acting.
 */
package co.lorbemex.android.app.channel;

import co.lorbemex.android.clean.entity.menu.channel.ChatChannel;
import co.lorbemex.android.clean.entity.menu.channel.Channel;
import co.lorbemex.android.clean.entity.menu.channel.EmailChannel;
import co.lorbemex.android.clean.entity.menu.channel.InstantCallChannel;
import co.lorbemex.android.clean.entity.menu.channel.PhoneCallChannel;
import co.lorbemex.android.clean.entity.menu.channel.ScheduledCallChannel;
import co.lorbemex.android.clean.entity.menu.channel.VoicemailChannel;
import co.lorbemex.android.clean.presentation.AttachableView;
import co.lorbemex.android.clean.presentation.Startable;
import co.lorbemex.android.data.enums.CallMode;

interface ChannelContract {

    interface ChannelView extends AttachableView {

        void showChatChannel(ChatChannel channel);

        void showEmailChannel(EmailChannel channel);

        void showInstantCallChannel(InstantCallChannel channel);

        void showPhoneCallChannel(PhoneCallChannel channel);

        void showScheduledCallChannel(ScheduledCallChannel channel);

        void showVoicemailChannel(VoicemailChannel channel);

        void startChat(int phoneCallChannelId);

        void showPhoneNumberInput(CallMode mode);

        void showDescription(String content);

        void showTitleAndDescription(String title, String description);

        void openScheduleTimePicker(boolean launchActivity);

        boolean isVoipAvailable(double queueId);

        void restartActivity();

        void showMenuUpdated();

        void showChatWaitingTime(int waitingTime);

        void showInstantCallWaitingTime(int waitingTime);

        boolean hasEmailClient();

        void sendEmail(String mailAddress, String subject);

        void showNoEmailClientError();

        void showAudioPermissionDenied();

        void goBack();

        void startCall(int callMode, String phoneCallChannelId);

        void finishActivity();
    }

    interface Presenter extends Startable {

        void onChannelClicked(Channel channel);

        /**
         * Takes only the request code, not the granted results, so the presenter decides what to
         * resume from the code alone.
         */
        void handlePermissionResult(int requestCode);

    }

}
