/*
 * Pairs the time-picker presenter, which the fragment drives with selection and next-click events,
 * with the view operations the presenter calls back.
 */
package co.lorbemex.android.app.call.scheduled.timepicker;

import co.lorbemex.android.clean.presentation.AttachableView;
import co.lorbemex.android.clean.presentation.Startable;
import co.lorbemex.android.data.enums.CallMode;

interface ScheduleTimePickerContract {

    interface Presenter extends Startable {

        void onItemSelected(int index);

        void onNextClicked();
    }

    interface View extends AttachableView {

        void openPhoneNumberInput(CallMode callMode);

        /**
         * selectedIndex is the position within timeSlots to show as chosen when the picker is
         * filled.
         */
        void showTimeSlots(String[] timeSlots, int selectedIndex);

        void showLoading();

        void showError();

        void enableNextButton();

        void showMenuUpdatedAlert();

        void closeScreen();
    }
}
