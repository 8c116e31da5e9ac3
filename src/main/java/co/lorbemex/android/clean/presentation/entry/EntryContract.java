/*
 * Defines the entry screen contract: the presenter, started as a Startable, reacts to the language
 * menu and next button, and drives EntryView through loading, next or call button states, language
 * display, company name, navigation to other screens, a server error and closing.
 */
package co.lorbemex.android.clean.presentation.entry;

import co.lorbemex.android.clean.presentation.AttachableView;
import co.lorbemex.android.clean.presentation.Startable;
import co.lorbemex.android.data.enums.CallMode;

/**
 * Specifies view and presenter interactions for {@link EntryFragment}
 */
interface EntryContract {

    interface EntryView extends AttachableView {

        void showLoading();

        void showNextButton();

        void showCallButton();

        void showMenu();

        void showLanguagePicker();

        void setLanguageMenuEnabled(boolean enabled);

        void setLanguage(String language);

        void setCompanyName(String name);

        void showWebPage();

        void showPhoneNumberInput(CallMode callMode);

        void showServerError();

        void closeScreen();
    }

    interface Presenter extends Startable {
        void onLanguageMenuClicked();

        void onNextClicked();
    }
}
