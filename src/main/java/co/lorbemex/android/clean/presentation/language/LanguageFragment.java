/*
 * Shows the language choices as a full-screen fragment with a title, a description, a picker and a
 * confirm button, and acts as the view for LanguagePresenter. The flow is the same as the dialog:
 * the presenter is built in onCreate with any restored selection, the picker and button are wired
 * in onCreateView, and the presenter starts in onResume, then fills the picker through
 * showLanguages. This screen also saves the current pick across recreation, broadcasts a language
 * update after a confirmed change, and closes by popping the back stack.
 */
package co.lorbemex.android.clean.presentation.language;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import co.lorbemex.android.R;
import co.lorbemex.android.api.BroadcastHelper;
import co.lorbemex.android.app.dialog.BaseFragment;
import co.lorbemex.android.clean.presentation.BaseActivity;
import co.lorbemex.android.common.util.LocaleUtils;
import co.lorbemex.android.common.util.ViewStyler;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.libs.FancyButtons.FancyButton;
import co.lorbemex.android.libs.picker.Picker;
import co.lorbemex.android.libs.picker.PickerSettings;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * A {@link BaseFragment} that allows user to select a language.
 */
public final class LanguageFragment extends BaseFragment implements LanguageContract.View2 {
    private String selectedLanguage;
    private Picker picker;
    private LanguageContract.Presenter presenter;
    private List<String> languageCodes;
    private List<String> languageNames;
    HashMap<String, String> languageNameMap;

    /**
     * The map is built once; codes and names are paired by array index, so the two resource arrays
     * must be in matching order and the names array must be at least as long as the codes array.
     */
    private void buildLanguageNames() {
        if (languageNameMap != null) {
            return;
        }

        String[] codes = getResources().getStringArray(R.array.ujet_language_codes);
        String[] names = getResources().getStringArray(R.array.ujet_language_names);
        languageNameMap = new HashMap<>();
        for (int i = 0; i < codes.length; i++) {
            languageNameMap.put(codes[i], names[i]);
        }
    }

    @Override
    public void notifyLanguageChanged(String language) {
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity == null) return;

        if (fragmentActivity instanceof BaseActivity) {
            ((BaseActivity) fragmentActivity).displayMessage(language);
        }
        // The broadcast goes out even when the host is not a BaseActivity, so other components
        // learn of the change either way.
        BroadcastHelper.sendLanguageUpdateBroadcast(fragmentActivity);
    }

    @Override
    public void showLanguages(List<String> languages, String selectedLanguage) {
        languageNames = new ArrayList<>();
        languageCodes = new ArrayList<>();
        languageCodes.addAll(languages);
        buildLanguageNames();

        // The device language, if supported, is moved to the top of the list
        String languageToEnable = null;
        for (String language : languageCodes) {
            if (language.equals(Locale.getDefault().getLanguage())) {
                languageToEnable = language;
                break;
            }
        }

        if (languageToEnable != null) {
            languageCodes.remove(languageToEnable);
        }

        final Collator collator = Collator.getInstance(LocaleUtils.getCurrentLocale(getActivity()));
        Collections.sort(languageCodes, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                String s1 = languageNameMap.get(o1);
                String s2 = languageNameMap.get(o2);
                return collator.compare(s1, s2);
            }
        });

        if (languageToEnable != null) {
            languageCodes.add(0, languageToEnable);
        }
        for (String language : languageCodes) {
            languageNames.add(languageNameMap.get(language));
        }

        // A selection of null or a code not in the list falls back to index 0.
        int selectedIndex = languageCodes.indexOf(selectedLanguage);
        if (selectedIndex == -1) {
            selectedIndex = 0;
        }
        PickerSettings.Builder builder = new PickerSettings.Builder()
                .setItems(languageNames, selectedIndex);
        builder.textColor = getUjetTheme().getThemeColor(R.color.ujet_white);
        picker.setSettings(builder.build());
        ViewStyler.stylePicker(getUjetTheme(), picker);
    }

    @Override
    public boolean onScheduleFinished() {
        // The presenter uses this to skip view updates once the fragment is detached.
        return isAdded();
    }

    @Override
    public void close() {
        // close does nothing when the fragment has no manager, for example after it has been
        // detached.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) return;

        fragmentManager.popBackStack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the code written in onSaveInstanceState, so a recreated screen keeps the user's
        // unconfirmed pick; null means the presenter's lookup decides.
        selectedLanguage = savedInstanceState != null ? savedInstanceState
                .getString("SELECTED_LANGUAGE_INDEX_KEY", null) : null;
        // Arguments are passed by position to LanguagePresenter's constructor: repository,
        // executor, supported-languages use case, current-language use case, save use case, view
        // and initial selection.
        presenter = new LanguagePresenter(
                LocalRepository.getInstance(getContext(), ServiceLocator.getConfig()),
                ServiceLocator.getCallRouter(),
                ServiceLocator.createChatUseCase(getActivity()),
                ServiceLocator.createCallHistoryUseCase(getActivity()),
                ServiceLocator.createContactUseCase(getActivity()),
                this,
                selectedLanguage);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ujet_fragment_single_choice, container, false);
        ViewStyler.applyBackground(getUjetTheme(), rootView);

        picker = (Picker) rootView.findViewById(R.id.picker);
        // Each tap or scroll records the code both locally, for saving state, and in the
        // presenter; saving happens only on confirm.
        picker.setOnClickItemPickerListener(new Picker.OnClickItemPickerListener() {
            @Override
            public void onItemClicked(int index) {
                selectedLanguage = languageCodes.get(index);
                presenter.selectLanguage(languageCodes.get(index));
            }

            @Override
            public void onItemSelected(int index) {
                selectedLanguage = languageCodes.get(index);
                presenter.selectLanguage(languageCodes.get(index));
            }
        });

        TextView titleText = (TextView) rootView.findViewById(R.id.title_view);
        ViewStyler.applyTypeface(getUjetTheme(), titleText);
        titleText.setText(getString(R.string.ujet_language_title));

        TextView descText = (TextView) rootView.findViewById(R.id.description);
        ViewStyler.applyTypeface(getUjetTheme(), descText);
        descText.setText(R.string.ujet_language_description);

        FancyButton fancyButton = (FancyButton) rootView.findViewById(R.id.next_button);
        ViewStyler.applyPrimaryButtonStyle(getUjetTheme(), fancyButton);
        fancyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.confirm();
            }
        });

        setHasOptionsMenu(false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The presenter is started on every resume, so the language list and current language are
        // fetched again each time.
        presenter.start();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The key holds a language code despite its name; onCreate reads the same key back.
        outState.putString("SELECTED_LANGUAGE_INDEX_KEY", selectedLanguage);
        super.onSaveInstanceState(outState);
    }
}
