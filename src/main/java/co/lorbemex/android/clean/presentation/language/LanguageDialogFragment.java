/*
 * Shows the language choices as a bottom dialog with a picker and a confirm button, and acts as
 * the view for LanguagePresenter. onCreate builds the presenter with any selection restored from
 * saved state, onCreateDialog wires the picker and button to it, and onResume starts it. The
 * presenter then calls showLanguages, which puts the device language first and sorts the rest by
 * display name. Picker indices map back to codes through languageCodes, which is null until
 * showLanguages runs.
 */
package co.lorbemex.android.clean.presentation.language;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import co.lorbemex.android.R;
import co.lorbemex.android.app.dialog.BaseDialogFragment;
import co.lorbemex.android.app.dialog.DialogBuilder;
import co.lorbemex.android.clean.presentation.BaseActivity;
import co.lorbemex.android.common.util.LocaleUtils;
import co.lorbemex.android.common.util.ViewStyler;
import co.lorbemex.android.common.util.ViewUtils2;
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

public class LanguageDialogFragment extends BaseDialogFragment
        implements LanguageContract.View2 {
    HashMap<String, String> languageNameMap;
    private String selectedLanguage;
    private List<String> languageNames;
    private List<String> languageCodes;
    private LanguageContract.Presenter presenter;
    private Picker picker;

    public static LanguageDialogFragment newInstance() {
        return new LanguageDialogFragment();
    }

    /**
     * The map is built once and then reused. Codes and names are paired by array position, so both
     * resource arrays must list languages in the same order and the names array must be at least
     * as long as the codes array.
     */
    private void buildLanguageNames() {
        if (languageNameMap != null) {
            return;
        }

        String[] codes = getResources().getStringArray(R.array.ujet_language_codes);
        String[] names = getResources().getStringArray(R.array.ujet_language_names);
        languageNameMap = new HashMap<>();
        for (int i=0; i<codes.length; i++) {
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

        // The collator uses the app's current locale, so names are ordered by that locale's
        // alphabet rules rather than by raw character codes.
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

        // A null selection, or one missing from the list, selects index 0, which is the device
        // language when it is supported.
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
        // Presenter callbacks may arrive after the dialog is removed, and the presenter checks
        // this before touching any views.
        return isAdded();
    }

    @Override
    public void close() {
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key stores a language code, not an index; the value is null on a fresh start, so the
        // presenter falls back to the current language.
        selectedLanguage = savedInstanceState != null ? savedInstanceState
                .getString("SELECTED_LANGUAGE_INDEX_KEY", null) : null;
        // Arguments are matched by position to LanguagePresenter's constructor: repository,
        // executor, supported-languages use case, current-language use case, save use case, view
        // and initial selection.
        presenter = new LanguagePresenter(
                LocalRepository.getInstance(getActivity(), ServiceLocator.getConfig()),
                ServiceLocator.getCallRouter(),
                ServiceLocator.createChatUseCase(getActivity()),
                ServiceLocator.createCallHistoryUseCase(getActivity()),
                ServiceLocator.createContactUseCase(getActivity()),
                LanguageDialogFragment.this,
                selectedLanguage);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogBuilder builder = createBuilder();
        builder.contentLayoutRes = R.layout.ujet_dialog_single_choice;
        DialogBuilder titledBuilder = builder.setTitle(R.string.ujet_language_selection_title);
        titledBuilder.width = -2;
        // The dialog height is the smaller of the available height and 366dp converted to pixels.
        titledBuilder.height = (int) Math.min(getAvailableHeight(), ViewUtils2.dpToPx(getActivity(), 366.0F));
        titledBuilder.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        Dialog dialog = titledBuilder.build();

        picker = (Picker) dialog.findViewById(R.id.picker);
        // Tapping and scrolling both update the local and presenter selection; nothing is saved
        // until the confirm button is pressed.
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

        FancyButton fancyButton = (FancyButton) dialog.findViewById(R.id.next_button);
        stylePrimaryButton(fancyButton);
        fancyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.confirm();
            }
        });

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The presenter is started on every resume, so the language list is fetched again each
        // time the dialog returns to the foreground.
        presenter.start();
    }
}
