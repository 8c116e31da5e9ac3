/*
 * Defines the contract for the language-selection screen: the presenter pushes the language codes
 * and current selection to the view, and the view reports picks and the final confirmation back.
 */
package co.lorbemex.android.clean.presentation.language;

import co.lorbemex.android.clean.presentation.AttachableView;
import co.lorbemex.android.clean.presentation.Startable;

import java.util.List;

interface LanguageContract {
    // View
    interface View2 extends AttachableView {
        void showLanguages(List<String> languages, String selectedLanguage);

        void notifyLanguageChanged(String language);

        void close();
    }

    // Presenter
    interface Presenter extends Startable {
        /**
         * Select correct language
         */
        void selectLanguage(String selectedLanguage);

        /**
         * Confirm selection
         */
        void confirm();
    }
}
