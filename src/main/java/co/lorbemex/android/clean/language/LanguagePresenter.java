/*
 * Chooses a UI language, saves it and notifies a listener. start fetches a stored value from the
 * end-user repository and then loads company settings. The choice depends on that value, the
 * enabled languages, the configured language, the device locale and English. A language counts as
 * supported only if the company enables it and the phone repository lists it. Every path ends in
 * applyLanguage, which saves the choice locally and forwards it to the listener registered by
 * start.
 */
package co.lorbemex.android.clean.language;

import android.text.TextUtils;

import co.lorbemex.android.clean.usecase.DataCallback;
import co.lorbemex.android.clean.usecase.company.CallDataRepository;
import co.lorbemex.android.clean.devicephone.DevicePhoneRepository;
import co.lorbemex.android.clean.enduser.EndUserRepository;
import co.lorbemex.android.clean.entity.company.CompanySettings;
import co.lorbemex.android.clean.entity.company.Language;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.internal.AppConfig;

import java.util.Locale;

public final class LanguagePresenter {

    /**
     * Device locale; its language code is tried after the configured language.
     */
    final Locale locale;
    final AppConfig config;
    /**
     * Source of CompanySettings, loaded once per start in whichever fetch branch runs.
     */
    final CallDataRepository companyRepository;
    private final EndUserRepository endUserRepository;
    private final DevicePhoneRepository phoneNumberRepository;
    private final LocalRepository localRepository;
    /**
     * Set by start and null until then, in which case applyLanguage only saves the choice.
     */
    private LanguageListener listener;

    public LanguagePresenter(Locale locale, AppConfig config, CallDataRepository companyRepository,
                             EndUserRepository endUserRepository, DevicePhoneRepository phoneNumberRepository,
                             LocalRepository localRepository) {
        this.locale = locale;
        this.config = config;
        this.companyRepository = companyRepository;
        this.endUserRepository = endUserRepository;
        this.phoneNumberRepository = phoneNumberRepository;
        this.localRepository = localRepository;
    }

    /**
     * The listener is assigned before the fetch, so a repository that answers synchronously still
     * reaches it. Calling start again replaces the listener and reruns the whole selection.
     */
    public final void start(final LanguageListener languageListener) {
        // start listening
        listener = languageListener;

        // The fetched string is treated as the previously chosen language. On error, the same
        // fallback order runs without that first check.
        endUserRepository.fetchEndUserName(new DataCallback<String>() {
            @Override
            public void onSuccess(final String selectedLanguage) {
                // use the end user's saved language if it is still supported
                companyRepository.load(new DataCallback<CompanySettings>() {
                    @Override
                    public void onSuccess(CompanySettings companySettings) {
                        // Each path below calls applyLanguage exactly once, so one completed start
                        // yields one notification.
                        if (isLanguageSupported(companySettings, selectedLanguage)) {
                            applyLanguage(selectedLanguage);
                        } else {
                            // the saved language is not supported
                            if (companySettings.getEnabledLanguages().length > 0) {

                                // apply SDK config language if provided
                                if (!TextUtils.isEmpty(config.language)) {
                                    // The configured language is tried only when it is non-empty.
                                    // If it is set but unsupported, control falls through to the
                                    // locale rather than returning.
                                    if (isLanguageSupported(companySettings,config.language)) {
                                        applyLanguage(config.language);
                                        return;
                                    }
                                }

                                // use locale
                                if (isLanguageSupported(companySettings,locale.getLanguage())) {
                                    // Example: the company enables de and fr, the phone repository
                                    // lists de, en and fr, the config is es, the locale is fr and
                                    // the stored value is it. it fails, es is not enabled, and fr
                                    // passes both checks, so fr is applied.
                                    applyLanguage(locale.getLanguage());
                                } else {
                                    // use english if supported
                                    if (isLanguageSupported(companySettings,Locale.ENGLISH.getLanguage())) {
                                        applyLanguage(Locale.ENGLISH.getLanguage());
                                    } else {
                                        // choose the first language
                                        applyLanguage(companySettings.getEnabledLanguages()[0].language);
                                    }
                                }
                            } else {
                                // no enabled languages, fall back to english
                                applyLanguage(Locale.ENGLISH.getLanguage());
                            }
                        }
                    }

                    // English is applied here without checking the phone repository's list.
                    @Override
                    public void onError() {
                        // company settings unavailable, fall back to english
                        applyLanguage(Locale.ENGLISH.getLanguage());
                    }
                });
            }

            @Override
            public void onError() {
                // end user has no language saved

                companyRepository.load(new DataCallback<CompanySettings>() {
                    @Override
                    public void onSuccess(CompanySettings companySettings) {
                        // Same order as the success branch, minus the stored value. Example: the
                        // company enables only de and the phone repository lists only en. The
                        // config, locale and English checks all fail, so de is applied even though
                        // the phone repository does not list it.
                        if (companySettings.getEnabledLanguages().length > 0) {

                            // apply SDK config language if provided
                            if (!TextUtils.isEmpty(config.language)) {
                                if (isLanguageSupported(companySettings, config.language)) {
                                    applyLanguage(config.language);
                                    return;
                                }
                            }

                            // use locale
                            if (isLanguageSupported(companySettings, locale.getLanguage())) {
                                applyLanguage(locale.getLanguage());
                            } else {
                                // use english if supported
                                if (isLanguageSupported(companySettings, Locale.ENGLISH.getLanguage())) {
                                    applyLanguage(Locale.ENGLISH.getLanguage());
                                } else {
                                    // choose the first language
                                    applyLanguage(companySettings.getEnabledLanguages()[0].language);
                                }
                            }
                        } else {
                            // no enabled languages, fall back to english
                            applyLanguage(Locale.ENGLISH.getLanguage());
                        }
                    }

                    @Override
                    public void onError() {
                        // company settings unavailable, fall back to english
                        applyLanguage(Locale.ENGLISH.getLanguage());
                    }
                });
            }
        });
    }

    /**
     * The choice is saved before notifying, so the preference is stored even when no listener is
     * registered.
     */
    final void applyLanguage(String language) {
        localRepository.setUserPreferredLanguage(language);
        if (listener != null) {
            listener.onLanguageSelected(language);
        }
    }

    /**
     * Scans the enabled languages and, for each exact match, the phone repository's list,
     * returning on the first hit. Matching uses equals, so en does not match en-US or EN, and a
     * null language never matches.
     */
    final boolean isLanguageSupported(CompanySettings companySettings, String language) {
        // the language must be enabled by the company and also be in the
        // supported language list of the device phone repository
        for (Language companyLanguage: companySettings.getEnabledLanguages()) {
            if (companyLanguage.language.equals(language)) {
                for (String supportedIvrSdkLanguage: phoneNumberRepository.getSupportedLanguages()) {
                    if (supportedIvrSdkLanguage.equals(language)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Receives the language code chosen by start, once per completed selection.
     */
    public interface LanguageListener {
        void onLanguageSelected(String identifierLanguage);
    }
}
