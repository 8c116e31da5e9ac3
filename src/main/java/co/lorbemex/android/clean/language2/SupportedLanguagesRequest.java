/*
 * Works out which languages to offer by intersecting the company's enabled languages with the
 * languages the device supports. Company settings load asynchronously from CallDataRepository. On
 * success, the device list from DevicePhoneRepository is read and matched against them, and the
 * resulting codes go to the use case callback. A load error is passed straight through as onError.
 */
package co.lorbemex.android.clean.language2;

import co.lorbemex.android.clean.usecase.DataCallback;
import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.usecase.company.CallDataRepository;
import co.lorbemex.android.clean.devicephone.DevicePhoneRepository;
import co.lorbemex.android.clean.entity.company.CompanySettings;
import co.lorbemex.android.clean.entity.company.Language;

import java.util.ArrayList;

public final class SupportedLanguagesRequest extends UseCase {

    private final CallDataRepository languageSource;
    final DevicePhoneRepository companySource;

    public SupportedLanguagesRequest(CallDataRepository languageSource, DevicePhoneRepository companySource) {
        this.languageSource = languageSource;
        this.companySource = companySource;
    }

    @Override
    public void executeUseCase(RequestValues requestValues) {
        languageSource.load(new DataCallback<CompanySettings>() {
            @Override
            public void onError() {
                callback.onError();
            }

            @Override
            public void onSuccess(CompanySettings companySettings) {
                Language[] enabled = companySettings.getEnabledLanguages();
                String[] supported = companySource.getSupportedLanguages();
                // Results keep the order of the enabled list, not the supported one, and a
                // language listed twice as enabled appears twice.
                ArrayList<String> results = new ArrayList<>();
                for (Language language : enabled) {
                    // Matching uses exact string equality, and break stops after the first hit;
                    // for example, enabled en, fr, de against supported de, en gives [en, de].
                    for (String code : supported) {
                        if (code.equals(language.language)) {
                            results.add(language.language);
                            break;
                        }
                    }
                }
                callback.onSuccess(new SupportedLanguagesResult(results));
            }
        });
    }

    public static final class SupportedLanguagesResult implements ResponseValue {

        public final ArrayList<String> languages;

        public SupportedLanguagesResult(ArrayList<String> languages) {
            this.languages = languages;
        }
    }

    public static final class SupportedLanguagesParams implements RequestValues {
    }
}
