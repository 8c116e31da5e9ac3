/*
 * Entry screen that builds its views, creates an EntryPresenter in onCreate and forwards the next
 * button and the language menu item to it. The presenter answers through the EntryView methods,
 * which switch the next button between loading, next and call, fill the company name, store the
 * language menu title and enabled flag for the next menu rebuild, and open the phone input, web
 * page, menu or language picker screens. The presenter is started again on every onResume. When
 * the language changes, through setLanguage or a language update broadcast, the fragment is
 * detached and reattached so its views are rebuilt in the new language.
 */
package co.lorbemex.android.clean.presentation.entry;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.lorbemex.android.R;
import co.lorbemex.android.app.FragmentHelper;
import co.lorbemex.android.app.call.phonenumber.PhoneNumberInputDialogFragment;
import co.lorbemex.android.app.dialog.BaseFragment;
import co.lorbemex.android.clean.presentation.BaseActivity;
import co.lorbemex.android.clean.presentation.language.LanguageFragment;
import co.lorbemex.android.clean.presentation.menu.MenuFragment;
import co.lorbemex.android.clean.presentation.webpage.WebPageFragment;
import co.lorbemex.android.common.util.LocaleUtils;
import co.lorbemex.android.common.util.ViewStyler;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.enums.CallMode;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.libs.FancyButtons.FancyButton;

/**
 * Entry screen showing the company name or logo, a language menu and a next button.
 */
public class EntryFragment extends BaseFragment implements EntryContract.EntryView {

    /**
     * Set in onCreate and used by the next button, the menu item and onResume, so it exists before
     * any of them can fire.
     */
    EntryContract.Presenter presenter;

    private FancyButton nextButton;
    private TextView companyNameView;
    /**
     * menuItemEnabled and languageName are kept here because the options menu is rebuilt later;
     * onCreateOptionsMenu reads both. languageName stays null until setLanguage finds a matching
     * code.
     */
    private boolean menuItemEnabled;
    private String languageName;
    /** The language that the views were built in. */
    private String viewLanguage;

    public EntryFragment() {

    }

    public static EntryFragment newInstance() {
        return new EntryFragment();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // This fragment is passed in as the view, so the presenter drives the EntryView methods
        // below; a new presenter is built for each fragment instance.
        presenter = new EntryPresenter(
                getSettings(),
                LocalRepository.getInstance(getActivity(), ServiceLocator.getConfig()),
                this,
                ServiceLocator.getCallRouter(),
                ServiceLocator.createTicketUseCase(getActivity()),
                ServiceLocator.createUserUseCase(getActivity()),
                ServiceLocator.createCallHistoryUseCase(getActivity()),
                ServiceLocator.createCallCheckUseCase(getActivity()),
                ServiceLocator.createPushUseCase(getActivity()));
        // Registered in onCreate and unregistered in onDestroy, not tied to the view, so the
        // receiver stays live while the view is torn down and rebuilt by a detach and attach.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(languageChangeReceiver,
                new IntentFilter("co.lorbemex.broadcast.language.update"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ujet_fragment_entry, container, false);
        // Records the language the views are being built in; setLanguage compares it with the
        // current locale to decide whether a rebuild is needed.
        viewLanguage = LocaleUtils.getCurrentLocale(getActivity()).getLanguage();

        FrameLayout companyNameBackground = (FrameLayout) view.findViewById(R.id.company_name_background);
        companyNameView = (TextView) companyNameBackground.findViewById(R.id.company_name);
        ImageView companyLogo = (ImageView) view.findViewById(R.id.company_logo);

        // A themed logo wins: the company name block is made INVISIBLE, not GONE, so it still
        // takes its space in the layout, and the logo is shown. Without a logo, the name block
        // gets the primary color and the themed typeface.
        if (getUjetTheme().companyLogo != null) {
            companyNameBackground.setVisibility(View.INVISIBLE);
            companyLogo.setVisibility(View.VISIBLE);
            companyLogo.setImageDrawable(getUjetTheme().companyLogo);
        } else {
            companyNameBackground.setVisibility(View.VISIBLE);
            companyNameBackground.setBackgroundColor(getUjetTheme().primaryColor);
            ViewStyler.applyTypeface(getUjetTheme(), companyNameView);
            companyLogo.setVisibility(View.INVISIBLE);
        }

        onFragmentReady();

        TextView customerSupport = (TextView) view.findViewById(R.id.customer_support);
        ViewStyler.applyTypeface(getUjetTheme(), customerSupport);
        TextView runsOnView = (TextView) view.findViewById(R.id.runs_on_ujet);
        ViewStyler.applyTypeface(getUjetTheme(), runsOnView);
        runsOnView.setTextColor(getUjetTheme().primaryColor);

        nextButton = (FancyButton) view.findViewById(R.id.next_button);
        ViewStyler.applyPrimaryButtonStyle(getUjetTheme(), nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onNextClicked();
            }
        });

        // Makes the fragment contribute an options menu, so onCreateOptionsMenu is called for it.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(languageChangeReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including the one after a detach and reattach, so the rebuilt
        // views are filled again by the presenter.
        presenter.start();

        onFragmentReady();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items from the activity or an earlier pass from piling up next to
        // the entry menu.
        menu.clear();
        inflater.inflate(R.menu.ujet_menu_entry, menu);
        // The first item of ujet_menu_entry is taken as the language item; its title and enabled
        // state come from the fields set by setLanguage and setLanguageMenuEnabled.
        MenuItem languageItem = menu.getItem(0);
        languageItem.setTitle(languageName);
        languageItem.setEnabled(menuItemEnabled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.ujet_menu_item_entry_language) {
            presenter.onLanguageMenuClicked();
            // True marks the language item as consumed; any other item falls through to the
            // default handling.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showLoading() {
        // The button is disabled while its indicator shows, so taps during loading never reach
        // onNextClicked.
        nextButton.setEnabled(false);
        nextButton.setIndicatorVisible(true);
    }

    @Override
    public void showNextButton() {
        nextButton.setEnabled(true);
        nextButton.setIndicatorVisible(false);
        nextButton.setText(getString(R.string.ujet_common_next));
    }

    @Override
    public void showCallButton() {
        nextButton.setEnabled(true);
        nextButton.setIndicatorVisible(false);
        nextButton.setText(getString(R.string.ujet_common_call));
    }

    @Override
    public void setCompanyName(String name) {
        companyNameView.setText(name);
    }

    @Override
    public void setLanguageMenuEnabled(boolean enabled) {
        // Kept in a field because the menu may not be built yet; invalidating the menu makes
        // onCreateOptionsMenu run again and read it.
        menuItemEnabled = enabled;
        if (getActivity() != null) {
            // Menu needs to be update, that's why we invoke this method.
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void setLanguage(String language) {
        // The two arrays are parallel: the name at index i belongs to the code at index i, so if
        // language equals codes[1], names[1] becomes the menu title. The loop does not stop at a
        // match, so a later duplicate code wins, and with no match languageName keeps its previous
        // value.
        String[] codes = getResources().getStringArray(R.array.ujet_language_codes);
        String[] names = getResources().getStringArray(R.array.ujet_language_names);
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].equals(language)) {
                languageName = names[i];
            }
        }
        if (getActivity() != null) {
            // Menu needs to be update, that's why we invoke this method.
            getActivity().invalidateOptionsMenu();
        }
        FragmentActivity activity = getActivity();
        // displayMessage runs inside the condition, so the locale is applied as a side effect; the
        // current locale is compared with viewLanguage only when it returns false, and a host that
        // is not a BaseActivity never triggers a rebuild.
        if (activity != null) {
            // Only when the locale really changed, here or by the activity since the views were
            // built, is the fragment detached and reattached, so its views are rebuilt in the new language.
            if (activity instanceof BaseActivity && (((BaseActivity) activity).displayMessage(language)
                    || !LocaleUtils.getCurrentLocale(activity).getLanguage().equals(viewLanguage))) {
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    // Allowing state loss lets the rebuild happen even after the state is saved;
                    // only the refresh could be lost. Detaching and attaching take a transaction each:
                    // in one, the fragment library keeps the view.
                    fragmentManager.beginTransaction().detach(this).commitAllowingStateLoss();
                    fragmentManager.beginTransaction().attach(this).commitAllowingStateLoss();
                }
            }
        }

    }

    @Override
    public void showPhoneNumberInput(CallMode mode) {
        FragmentHelper.addDialog(this, PhoneNumberInputDialogFragment.newInstance(mode), "PhoneNumberInputDialogFragment");
    }

    @Override
    public void showWebPage() {
        FragmentHelper.replaceDialogWithBackStack(this, WebPageFragment.newInstance(), WebPageFragment.getTagName());
    }

    @Override
    public void showMenu() {
        // The same index 0 goes to newInstance and createFragmentTag, keeping the fragment and its
        // tag in step.
        FragmentHelper.replaceDialogWithBackStack(this, MenuFragment.newInstance(0), MenuFragment.createFragmentTag(0));
    }

    @Override
    public void showLanguagePicker() {
        FragmentHelper.replaceDialogWithBackStack(this, new LanguageFragment(), "LanguageFragment");
    }

    @Override
    public void closeScreen() {
        // Does nothing when the fragment is no longer attached to an activity.
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public boolean onScheduleFinished() {
        // False means the fragment is not added to an activity, so its views should not be
        // touched.
        return isAdded();
    }

    @Override
    public void showServerError() {
        int errorMessageId = R.string.ujet_error_server;
        // The toast needs the activity as its context; when the fragment is detached the error is
        // not shown.
        if (getActivity() != null) {
            String message = getActivity().getString(errorMessageId);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Listen for language updates and update UI by detaching and attaching Fragment.
     */
    private final BroadcastReceiver languageChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("co.lorbemex.broadcast.language.update".equals(intent.getAction())) {
                // getFragmentManager may return null once the fragment is detached. Detaching and
                // attaching take a transaction each: in one, the fragment library keeps the view.
                getFragmentManager()
                        .beginTransaction()
                        .detach(EntryFragment.this)
                        .commitAllowingStateLoss();
                getFragmentManager()
                        .beginTransaction()
                        .attach(EntryFragment.this)
                        .commitAllowingStateLoss();
            }
        }
    };
}
