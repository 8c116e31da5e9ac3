/*
 * Pairs a view with a presenter for phone number entry: the presenter gets text edits, taps and
 * region picks from the view, and drives it back by showing dialogs, errors, hints and the country
 * code, starting a call, restarting or ending the activity.
 */
package co.lorbemex.android.app.call.phonenumber;

import android.text.Editable;

import co.lorbemex.android.clean.presentation.AttachableView;
import co.lorbemex.android.clean.presentation.Startable;

public interface PhoneNumberInputContract {

    interface PhoneNumberInputView extends AttachableView {
        void showError(String error);

        void setNextEnabled(boolean enabled);

        void showRegionCodeDialog();

        void setCountryCode(String code);

        void showScheduleConfirm();

        void setPhoneNumber(String number);

        void startCall();

        void setPhoneNumberHint(String phoneNumberHint);

        void showUpdatedAlert();

        void restartUjet();

        void finishActivity();
    }

    /**
     * Startable supplies start(), which both views call on every resume.
     */
    interface PhoneNumberInputPresenter extends Startable {
        void onPhoneNumberChanged(Editable editable);

        void onRegionCodeSelected(String regionCode);

        void onCountryCodeClicked();

        void onNextClicked();

        void onSkipAndCallClicked();
    }
}
