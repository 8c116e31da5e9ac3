package co.lorbemex.android.app.call.incall;

import co.lorbemex.android.clean.presentation.AttachableView;
import co.lorbemex.android.clean.presentation.Startable;
import co.lorbemex.android.data.enums.RequestType;
import co.lorbemex.android.data.model.CallDeflection;
import co.lorbemex.android.data.model.DeflectionChannel;

/**
 * Contract between the in-call screen and its presenter.
 */
final class CallContract {

    /**
     * Screen operations the presenter drives. Callers gate most of them on the view being ready.
     */
    interface InCallScreen extends AttachableView {

        void showInCallControls();

        void showWaitingState();

        void showCompanyName(String companyName);

        void showConnectedState();

        void showElapsedTime(long elapsedTime);

        void showWaitingAgent(String agentName);

        void showWaitingAgents(String agentNames);

        void setMuteSelected(boolean selected);

        void setSpeakerSelected(boolean selected);

        void setRecordingIndicator(boolean visibility);

        void showCallControls();

        void hideCallStatus();

        void showStatusText(String statusText);

        void showEndedState();

        void showDefaultOptions();

        void showConnectingState();

        void showCallingState();

        void showFailure();

        void showSupportMessage(String supportMessage);

        void showQueuedMessage(String phone);

        void showConnectionError(String errorReason);

        void hideUnlockScreen();

        void showSmartAction(RequestType type);

        void hideLoading();

        void showUnlockScreenForAction(RequestType type);

        void hideSmartAction();

        void showEmailDeflection(String supportEmail, String message);

        void showNotification(int longWaitSeconds, String templateMessage);

        void showDeflection(int longWaitSeconds, CallDeflection deflection);

        void showRatingScreen();

        boolean isWaitingForUnlock();

        void dismissSmartAction();

        boolean isSmartActionShowing();

        void showFinished();

        boolean isUnlockScreenShowing();

        boolean isShowingUnlockScreen();
    }

    /**
     * Presenter entry points called by the screen. Several method names don't match their
     * behavior, so the doc comment on each describes what it actually does.
     */
    interface InCallView extends Startable {

        /**
         * Handles the case that no call service is available
         */
        void showCallFailed();

        /**
         * Toggles the mute, or shows the post-call screen when there is no call service
         */
        void onMuteClicked();

        /**
         * Toggles the speaker, or shows the post-call screen when there is no call service
         */
        void onSpeakerClicked();

        /**
         * Hides the smart action
         */
        void showRatingScreen();

        /**
         * Ends the call when the end button is clicked
         */
        void hideCallStatus();

        /**
         * Shows the ongoing smart action, if any
         */
        void hideUnlockScreen();

        /**
         * Clears the ongoing smart action
         */
        void showUnlockScreen();

        /**
         * Returns to the connecting state and hides the unlock screen
         */
        void hideDialog();

        /**
         * Handles the selected long wait deflection item
         *
         * @param longWaitSeconds long wait time in seconds
         * @param type            selected deflection item type
         * @param voicemailNumber phone number used by the phone and voicemail items
         */
        void showLongWaitDeflection(int longWaitSeconds, DeflectionChannel type, String voicemailNumber);

        /**
         * Shows {@code supportEmail} and ends the call with {@code emailBody} as the reason
         *
         * @param supportEmail text to be shown
         * @param emailBody    reason to end the call with
         */
        void showEmailDeflection(String supportEmail, String emailBody);

        /**
         * Shows the message when it is not empty
         *
         * @param message message to be shown
         */
        void showRecordingHint(String message);

    }

}
