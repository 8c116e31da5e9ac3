/*
 * Defines the two-way contract between the entry screen and its presenter: the view answers
 * questions about its fragments, back stack and running services and carries out every navigation
 * step, while the presenter is started by the view and receives the call id, URI flag and IVR-mode
 * updates from it.
 */
package co.lorbemex.android.activity;

import co.lorbemex.android.clean.presentation.AttachableView;
import co.lorbemex.android.clean.presentation.Startable;
import co.lorbemex.android.data.enums.CallMode;

interface ActivityContract {

    interface ActivityView extends AttachableView {
        boolean hasNoAppFragments();
        void showCsat();
        void showEntry();
        void showMenu(boolean canSkip);
        void showWebPage();
        void showPhoneNumberInput(CallMode mode);
        void showInAppIvr();
        void showChat();
        void showScheduledCall();
        void showActionOnlyCall();
        void showCallScreen();
        boolean isBackStackEmpty();
        boolean isChatServiceRunning();
        boolean isCallServiceRunning();
        void startCallService(int callId);
        boolean isInAppIvrServiceRunning();
        void stopInAppIvrService();
        void restartCall();
        void invalidateSession();
    }

    interface ActivityPresenter extends Startable {
        void showRating(Integer callId, Boolean fromUri);

        void setRating(Boolean ivrMode);
    }
}
