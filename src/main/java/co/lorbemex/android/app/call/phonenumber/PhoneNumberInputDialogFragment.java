/*
 * Shows the phone number prompt as a dialog and acts as the passive view for a
 * PhoneNumberPresenter: taps, text edits and region picks go to the presenter, which answers
 * through the view methods at the bottom. The call mode travels as an enum name in the fragment
 * arguments. onCreate turns it back into a CallMode and builds the presenter, and onCreateDialog
 * then reads the same mode to pick the layout, so onCreate must run first. bindViews fills the
 * view fields while the dialog is built, and presenter.start() runs on every resume.
 */
package co.lorbemex.android.app.call.phonenumber;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import co.lorbemex.android.R;
import co.lorbemex.android.activity.UjetActivity;
import co.lorbemex.android.app.dialog.BaseDialogFragment;
import co.lorbemex.android.app.dialog.DialogBuilder;
import co.lorbemex.android.app.call.regionCode.RegionCodeDialogFragment;
import co.lorbemex.android.app.call.scheduled.confirm.ScheduleConfirmDialogFragment;
import co.lorbemex.android.app.error.AlertDialogFragment;
import co.lorbemex.android.common.util.ViewStyler;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.enums.CallMode;
import co.lorbemex.android.internal.UjetInternal;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.libs.FancyButtons.FancyButton;
import co.lorbemex.android.libs.logging.Logger;

public class PhoneNumberInputDialogFragment extends BaseDialogFragment implements PhoneNumberInputContract.PhoneNumberInputView {

    /**
     * Set in onCreate from the arguments. InAppIvrCall selects the layout with a skip-and-call
     * button; every other mode gets the standard layout.
     */
    private CallMode callCreateType;

    /**
     * Built once in onCreate; stays null when the fragment has no arguments.
     */
    private PhoneNumberInputContract.PhoneNumberInputPresenter presenter;

    private FancyButton nextButton;
    /**
     * Assigned only for InAppIvrCall, so it is null in the standard layout and callers must check
     * it.
     */
    private FancyButton skipAndCallButton;
    private TextView countryCodeView;
    private EditText phoneNumberInput;

    /**
     * Stores the mode by its enum name under call_create_type. For example, CallMode.InAppIvrCall
     * is saved as the string "InAppIvrCall", which onCreate reads back with valueOf.
     */
    public static PhoneNumberInputDialogFragment newInstance(CallMode callCreateType) {
        Bundle args = new Bundle();
        args.putString("call_create_type", callCreateType.name());
        PhoneNumberInputDialogFragment fragment = new PhoneNumberInputDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a result that is not RESULT_OK, is ignored. The region_code
        // extra is passed to the presenter as received.
        if (requestCode == 9 && resultCode == Activity.RESULT_OK) {
            String regionCode = data.getStringExtra("region_code");
            presenter.onRegionCodeSelected(regionCode);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();
        if (activity == null) {
            finishActivity();
            return;
        }

        if (getArguments() != null) {
            String callCreateTypeName = getArguments().getString("call_create_type");
            // valueOf needs the exact constant name that newInstance writes; a missing or unknown
            // name makes it throw.
            callCreateType = CallMode.valueOf(callCreateTypeName);

            // The presenter gets this fragment as its view. Settings and the API client come from
            // inherited getters; the rest comes from LocalRepository, UjetInternal and
            // ServiceLocator.
            presenter = new PhoneNumberPresenter(
                    activity,
                    getSettings(),
                    LocalRepository.getInstance(getActivity(), ServiceLocator.getConfig()),
                    UjetInternal.getUjetRequestListener(),
                    getApiClient(),
                    ServiceLocator.createCallApi(activity),
                    callCreateType,
                    this,
                    ServiceLocator.getCallRouter(),
                    ServiceLocator.createSurveyUseCase(activity),
                    ServiceLocator.createNotificationUseCase(activity),
                    ServiceLocator.createTicketUseCase(activity),
                    ServiceLocator.createQueueUseCase(activity),
                    ServiceLocator.createAgentUseCase(activity),
                    ServiceLocator.createCallHistoryUseCase(activity),
                    ServiceLocator.createCallEndUseCase(getActivity())
            );
        } else {
            Logger.d("Call create type doesn't exists");
            finishActivity();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;
        // InAppIvrCall gets a centred, wrap-content dialog with its own short title and layout.
        if (callCreateType == CallMode.InAppIvrCall) {
            DialogBuilder builder = createBuilder();
            builder.contentLayoutRes = R.layout.ujet_dialog_ask_phone_number_for_in_app_ivr;
            builder = builder.setTitle(R.string.ujet_ask_phone_number_title_lite);
            builder.gravity = Gravity.CENTER;
            builder.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            builder.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            builder = builder.setDismissOnExit();
            builder.cancelable = true;
            dialog = builder.build();

            // bindViews must run before the lines below, because they use phoneNumberInput, which
            // it assigns.
            bindViews(dialog);

            phoneNumberInput.setTypeface(getUjetTheme().getTypeface());
            skipAndCallButton = (FancyButton) dialog.findViewById(R.id.skip_and_call_button);
            ViewStyler.applyFlatButtonStyle(getUjetTheme(), skipAndCallButton);
            skipAndCallButton.setOnClickListener(skipAndCallClickListener);

            TextView descriptionView = (TextView) dialog.findViewById(R.id.description);
            ViewStyler.applyTypeface(getUjetTheme(), descriptionView);
        } else {
            DialogBuilder builder = createBuilder();
            builder.gravity = Gravity.CENTER;
            builder.contentLayoutRes = R.layout.ujet_dialog_ask_phone_number;
            builder = builder.setTitle(R.string.ujet_ask_phone_number_title)
                    .setMessage(R.string.ujet_ask_phone_number_description);
            builder.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            builder = builder.setDismissOnExit();
            builder.cancelable = true;
            dialog = builder.build();

            bindViews(dialog);
        }

        return dialog;
    }

    private void bindViews(Dialog dialog) {
        nextButton = (FancyButton) dialog.findViewById(R.id.next_button);
        // Starts disabled. Only setNextEnabled, or showError after a failed attempt, turns it back
        // on.
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(nextClickListener);
        ViewStyler.applyPrimaryButtonStyle(getUjetTheme(), nextButton);

        countryCodeView = (TextView) dialog.findViewById(R.id.country_code);
        ViewStyler.applyTypeface(getUjetTheme(), countryCodeView);
        // The code text and its icon share one listener, so tapping either reaches
        // presenter.onCountryCodeClicked.
        countryCodeView.setOnClickListener(countryCodeClickListener);

        ImageView countryCodeIcon = (ImageView) dialog.findViewById(R.id.country_code_icon);
        countryCodeIcon.setColorFilter(getUjetTheme().primaryColor);
        countryCodeIcon.setOnClickListener(countryCodeClickListener);

        phoneNumberInput = (EditText) dialog.findViewById(R.id.phone_number);
        // The watcher is attached here for the dialog's lifetime, so setPhoneNumber also reports
        // the new text to the presenter.
        phoneNumberInput.addTextChangedListener(phoneNumberWatcher);

        View phoneNumberUnderBar = dialog.findViewById(R.id.phone_number_under_bar);
        phoneNumberUnderBar.setBackgroundColor(getUjetTheme().primaryColor);

        View phoneNumberBoundary = dialog.findViewById(R.id.phone_number_boundary);
        // Tapping anywhere in the number box focuses the field, moves the cursor after the last
        // character and opens the soft keyboard.
        phoneNumberBoundary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phoneNumberInput.requestFocus();
                phoneNumberInput.setSelection(phoneNumberInput.length());
                if (phoneNumberInput != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(phoneNumberInput, 0);
                }
            }
        });
    }

    /**
     * Disables both buttons and shows the progress indicator before calling the presenter, so
     * further taps do not reach it while it works. showError restores only the next button.
     */
    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            nextButton.setEnabled(false);
            nextButton.setIndicatorVisible(true);
            // Null in the standard layout, where no skip button exists.
            if (skipAndCallButton != null) {
                skipAndCallButton.setEnabled(false);
            }
            presenter.onNextClicked();
        }
    };

    /**
     * Only attached in the InAppIvrCall layout, where skipAndCallButton has been assigned.
     */
    private View.OnClickListener skipAndCallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            nextButton.setEnabled(false);
            nextButton.setIndicatorVisible(true);
            skipAndCallButton.setEnabled(false);
            presenter.onSkipAndCallClicked();
        }
    };

    private View.OnClickListener countryCodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            presenter.onCountryCodeClicked();
        }
    };

    /**
     * Only afterTextChanged is used; it hands the live Editable to the presenter after each edit.
     */
    private TextWatcher phoneNumberWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            presenter.onPhoneNumberChanged(s);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so start() can run several times for one instance.
        presenter.start();
    }

    @Override
    public void onPause() {
        // Hides the keyboard through the input's window token before the fragment pauses.
        if (phoneNumberInput != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(phoneNumberInput.getWindowToken(), 0);
        }
        super.onPause();
    }

    @Override
    public void showError(String message) {
        // Does nothing once the fragment is detached.
        if (!isAdded()) return;
        nextButton.setEnabled(true);
        nextButton.setIndicatorVisible(false);

        FragmentManager fragmentManager = getFragmentManager();
        // DialogFragment.show commits a transaction, which throws IllegalStateException after
        // state is saved. In that case only the alert is skipped; the next button has already been
        // restored.
        if (fragmentManager == null || fragmentManager.isStateSaved()) return;

        AlertDialogFragment dialog = AlertDialogFragment.newErrorInstance(message);
        dialog.show(fragmentManager, "AlertDialogFragment");
    }

    @Override
    public void setNextEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
    }

    /**
     * True only while the fragment is attached.
     */
    @Override
    public boolean onScheduleFinished() {
        return isAdded();
    }

    @Override
    public void showRegionCodeDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) return;
        if (!isAdded()) return;

        RegionCodeDialogFragment dialog = RegionCodeDialogFragment.newInstance(this);
        dialog.show(fragmentManager, "RegionCodeDialogFragment");
    }

    @Override
    public void setCountryCode(String code) {
        countryCodeView.setText(code);
    }

    @Override
    public void showScheduleConfirm() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) return;
        if (!isAdded()) return;
        // Skipped after state is saved, for the same reason as in showError.
        if (isStateSaved()) return;

        ScheduleConfirmDialogFragment dialog = ScheduleConfirmDialogFragment.newInstance();
        dialog.show(fragmentManager, "ScheduleConfirmDialogFragment");
    }

    @Override
    public void setPhoneNumber(String number) {
        // setText fires phoneNumberWatcher, so the presenter's onPhoneNumberChanged also runs with
        // the new number.
        phoneNumberInput.setText(number);
    }

    @Override
    public void startCall() {
        FragmentActivity activity = getActivity();
        if (activity == null || !isAdded()) return;

        // Builds a new call API from ServiceLocator, instead of using the one handed to the
        // presenter, and starts authentication on it.
        ServiceLocator.createCallApi(activity)
                .authenticate();
    }

    @Override
    public void setPhoneNumberHint(String phoneNumberHint) {
        phoneNumberInput.setHint(phoneNumberHint);
    }

    @Override
    public void showUpdatedAlert() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        Toast.makeText(activity, R.string.ujet_menu_updated_alert, Toast.LENGTH_LONG).show();
    }

    @Override
    public void restartUjet() {
        Activity activity = getActivity();
        if (activity != null) {
            // The intent is read before finish() so that a UjetActivity host can be relaunched
            // with the same intent. Any other host goes through UjetInternal.startUjetActivity.
            Intent intent = activity.getIntent();
            activity.finish();
            if (activity instanceof UjetActivity) {
                startActivity(intent);
            } else {
                UjetInternal.startUjetActivity();
            }
        }
    }

    @Override
    public void finishActivity() {
        // Does nothing when the fragment has no activity.
        Activity activity = getActivity();
        if (activity == null) return;

        activity.finish();
    }
}
