/*
 * Shows the same phone number prompt as a full-screen fragment with an exit menu. It acts as the
 * view for a PhoneNumberPresenter, which receives taps, text edits and region picks and drives the
 * screen back through the view methods. The call mode arrives as an enum name in the arguments;
 * onCreate turns it back into a CallMode and builds the presenter, and onCreateView reads it to
 * choose the layout. The text watcher is attached only between onResume and onPause, after
 * presenter.start(), and the region picker opens as another fragment through FragmentHelper.
 */
package co.lorbemex.android.app.call.phonenumber;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import co.lorbemex.android.app.FragmentHelper;
import co.lorbemex.android.app.dialog.BaseFragment;
import co.lorbemex.android.app.call.regionCode.RegionCodeFragment;
import co.lorbemex.android.app.call.scheduled.confirm.ScheduleConfirmDialogFragment;
import co.lorbemex.android.app.error.AlertDialogFragment;
import co.lorbemex.android.common.util.ViewStyler;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.enums.CallMode;
import co.lorbemex.android.internal.UjetInternal;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.libs.FancyButtons.FancyButton;
import co.lorbemex.android.libs.logging.Logger;

public class PhoneNumberInputFragment extends BaseFragment implements PhoneNumberInputContract.PhoneNumberInputView {

    /**
     * Set in onCreate. InAppIvrCall picks the layout with a skip-and-call button and an upper-case
     * short title.
     */
    private CallMode callCreateType;

    private PhoneNumberInputContract.PhoneNumberInputPresenter presenter;

    private FancyButton nextButton;
    /**
     * Assigned only in the InAppIvrCall layout; null otherwise.
     */
    private FancyButton skipAndCallButton;
    private TextView countryCodeView;
    private EditText phoneNumberInput;

    /**
     * Saves the mode by name under call_create_type. For example, CallMode.InAppIvrCall becomes
     * "InAppIvrCall".
     */
    public static PhoneNumberInputFragment newInstance(CallMode callCreateType) {
        Bundle args = new Bundle();
        args.putString("call_create_type", callCreateType.name());
        PhoneNumberInputFragment fragment = new PhoneNumberInputFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and results that are not RESULT_OK are ignored. The region_code
        // extra goes to the presenter unchanged.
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
            // valueOf accepts only an exact constant name, as newInstance writes it; a missing
            // argument or an unknown name makes it throw.
            callCreateType = CallMode.valueOf(callCreateTypeName);

            // The repository is created from getContext() and this fragment is passed as the view.
            // Settings and the API client come from inherited getters; the rest comes from
            // UjetInternal and ServiceLocator.
            presenter = new PhoneNumberPresenter(
                    activity,
                    getSettings(),
                    LocalRepository.getInstance(getContext(), ServiceLocator.getConfig()),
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId;
        // The layout depends on the callCreateType that onCreate sets, so onCreate must have run
        // first.
        if (callCreateType == CallMode.InAppIvrCall) {
            layoutId = R.layout.ujet_fragment_phone_number_input_in_app_ivr;
        } else {
            layoutId = R.layout.ujet_fragment_phone_number_input;
        }

        View rootView = inflater.inflate(layoutId, container, false);
        ViewStyler.applyColorBackground(getUjetTheme(), rootView);

        TextView titleView = (TextView) rootView.findViewById(R.id.title_view);
        ViewStyler.applyTypeface(getUjetTheme(), titleView);

        // InAppIvrCall gets an upper-case short title, the themed typeface in the input and a
        // skip-and-call button. bindViews runs first because phoneNumberInput is used right after
        // it.
        if (callCreateType == CallMode.InAppIvrCall) {
            titleView.setAllCaps(true);
            titleView.setText(R.string.ujet_ask_phone_number_title_lite);

            bindViews(rootView);

            phoneNumberInput.setTypeface(getUjetTheme().getTypeface());
            skipAndCallButton = (FancyButton) rootView.findViewById(R.id.skip_and_call_button);
            ViewStyler.applyFlatButtonStyle(getUjetTheme(), skipAndCallButton);
            skipAndCallButton.setOnClickListener(skipAndCallClickListener);
            TextView descriptionView = (TextView) rootView.findViewById(R.id.description);
            ViewStyler.applyTypeface(getUjetTheme(), descriptionView);

        } else {
            // Other modes get the full title and description text and no skip button.
            titleView.setText(getString(R.string.ujet_ask_phone_number_title));

            TextView descriptionView = (TextView) rootView.findViewById(R.id.description);
            ViewStyler.applyTypeface(getUjetTheme(), descriptionView);
            descriptionView.setText(R.string.ujet_ask_phone_number_description);

            bindViews(rootView);
        }

        // Without this call, onCreateOptionsMenu below is not invoked for this fragment.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // clear existing menu.
        menu.clear();
        // Because the menu was cleared just before, items added earlier by the activity or other
        // fragments are dropped and the exit menu is inflated in their place.
        inflater.inflate(R.menu.ujet_menu_exit, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Exit finishes the host activity and reports the item as handled, even when the fragment
        // is detached.
        if (item.getItemId() == R.id.ujet_menu_item_exit) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager == null) {
                return super.onOptionsItemSelected(item);
            }
            fragmentManager.popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void bindViews(View rootView) {
        nextButton = (FancyButton) rootView.findViewById(R.id.next_button);
        // Disabled until the presenter calls setNextEnabled, or until showError restores it after
        // a failed attempt.
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(nextClickListener);
        ViewStyler.applyPrimaryButtonStyle(getUjetTheme(), nextButton);

        countryCodeView = (TextView) rootView.findViewById(R.id.country_code);
        ViewStyler.applyTypeface(getUjetTheme(), countryCodeView);
        // The text and the icon share one listener, so either tap reaches
        // presenter.onCountryCodeClicked.
        countryCodeView.setOnClickListener(countryCodeClickListener);

        ImageView countryCodeIcon = (ImageView) rootView.findViewById(R.id.country_code_icon);
        countryCodeIcon.setColorFilter(getUjetTheme().primaryColor);
        countryCodeIcon.setOnClickListener(countryCodeClickListener);

        // No text watcher is attached here; onResume attaches it and onPause removes it.
        phoneNumberInput = (EditText) rootView.findViewById(R.id.phone_number);

        View phoneNumberUnderBar = rootView.findViewById(R.id.phone_number_under_bar);
        phoneNumberUnderBar.setBackgroundColor(getUjetTheme().primaryColor);

        View phoneNumberBoundary = rootView.findViewById(R.id.phone_number_boundary);
        // Tapping the box focuses the field, moves the cursor to the end and opens the soft
        // keyboard.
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
     * Disables both buttons and shows the progress indicator before the presenter runs, so further
     * taps are ignored. showError restores only the next button.
     */
    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            nextButton.setEnabled(false);
            nextButton.setIndicatorVisible(true);
            // Null outside InAppIvrCall.
            if (skipAndCallButton != null) {
                skipAndCallButton.setEnabled(false);
            }
            presenter.onNextClicked();
        }
    };

    /**
     * Only set on the InAppIvrCall layout, where skipAndCallButton exists.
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
     * Forwards the Editable to the presenter after each change; the other two callbacks are empty.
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
        // start() runs before the watcher is attached, so text set through setPhoneNumber during
        // start() is not reported back through onPhoneNumberChanged.
        presenter.start();
        // Attached on each resume and removed in onPause, so edits made while paused are not
        // forwarded.
        phoneNumberInput.addTextChangedListener(phoneNumberWatcher);
    }

    @Override
    public void onPause() {
        // Detaches the watcher first, then hides the keyboard through the input's window token.
        phoneNumberInput.removeTextChangedListener(phoneNumberWatcher);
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

    @Override
    public boolean onScheduleFinished() {
        // True only while the fragment is attached.
        return isAdded();
    }

    @Override
    public void showRegionCodeDialog() {
        // Opens the picker as a RegionCodeFragment given this fragment, handed to FragmentHelper
        // under the tag RegionCodeFragment.
        FragmentHelper.replaceDialogWithBackStack(this, RegionCodeFragment.newInstance(this), "RegionCodeFragment");
    }

    @Override
    public void setCountryCode(String code) {
        countryCodeView.setText(code);
    }

    @Override
    public void showScheduleConfirm() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) return;
        // Like the dialog form, this checks isStateSaved before showing the dialog.
        if (!isAdded() || fragmentManager.isStateSaved()) return;

        ScheduleConfirmDialogFragment dialog = ScheduleConfirmDialogFragment.newInstance();
        dialog.show(fragmentManager, "ScheduleConfirmDialogFragment");
    }

    @Override
    public void setPhoneNumber(String number) {
        // setText notifies phoneNumberWatcher only while it is attached, which is between onResume
        // and onPause.
        phoneNumberInput.setText(number);
    }

    @Override
    public void startCall() {
        FragmentActivity activity = getActivity();
        if (activity == null || !isAdded()) return;

        // A fresh call API is built from ServiceLocator and asked to authenticate; the presenter's
        // instance is not used.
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
            // The intent is read before finish() so that a UjetActivity host restarts with the
            // same intent. Other hosts go through UjetInternal.startUjetActivity.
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
        // Does nothing when the fragment has no host activity.
        Activity activity = getActivity();
        if (activity == null) return;

        activity.finish();
    }
}
