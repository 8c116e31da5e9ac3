/*
 * Defines the two sides of the menu screen. MenuView, which MenuFragment implements, covers
 * showing options and loading or disabled states, opening sub-menus, pages and dialogs, starting
 * call or chat services, and permission and email checks. Presenter receives the user's
 * selections, Next and disabled clicks and permission grants, and is started through Startable.
 */
package co.lorbemex.android.clean.presentation.menu;

import co.lorbemex.android.clean.presentation.AttachableView;
import co.lorbemex.android.clean.presentation.Startable;
import co.lorbemex.android.data.enums.CallMode;

import java.util.List;

interface MenuContract {
    interface MenuView extends AttachableView {

        void openSubMenu(int parentId);

        void startCallService(int parentId, String phoneNumber);

        void showPhoneNumberInput(CallMode callMode);

        void openUrl(String url);

        void showMessage(String title, String message);

        void showOptions(List<MenuOption> items, int parentId);

        void setNextEnabled(boolean enabled);

        void showLoading();

        void startChatService(int parentId);

        void copyText(String phoneNumber);

        void sendEmail(String emailAddress, String ticketId);

        void showMenuDisabled();

        void scheduleCallback(boolean withPicker);

        void openChannel();

        void showServerError();

        boolean hasNetwork();

        void requestPhonePermission();

        boolean hasPhonePermission();

        void requestCallPermission();

        boolean canSendEmail();

        void showNoEmailClient();

        void restartActivity();

        void showMenuUpdated();

        void popBackStack();

        void closeMenu();

        void showWebPage();
    }

    interface Presenter extends Startable {

        /**
         * The position reported by the picker; MenuFragment sends both item clicks and item
         * selections here.
         */
        void onMenuItemSelected(int position);

        void onNextClicked();

        void onDisabledClicked();

        /**
         * MenuFragment calls this only for request code 3, after its record-audio permission check
         * passes.
         */
        void onPermissionGranted();
    }
}
