/*
 * Company-level settings read from JSON: display name, support phone number and its threshold,
 * support email, a chat timeout, a language list, and nested lite SDK, after-hours, action-only
 * call and FAQ settings. getEnabledLanguages filters the language list down to entries whose
 * enabled flag is true. It keeps the result in a transient field and returns that same array on
 * later calls.
 */
package co.lorbemex.android.clean.entity.company;

import co.lorbemex.android.common.util.CollectionUtils;
import co.lorbemex.android.common.util.Predicate;
import co.lorbemex.android.libs.json.JsonField;

public class CompanySettings {

    @JsonField(name = "display_name")
    public String name;

    @JsonField(name = "phone_number_threshold")
    public Double fallbackNumberThreshold;

    @JsonField(name = "phone_number")
    public String phoneNumber;

    @JsonField(name = "support_email")
    public String supportEmail;

    @JsonField(name = "languages")
    private Language[] languages;

    @JsonField(name = "lite_sdk_settings")
    public LiteSdkSetting liteSdkSetting;

    @JsonField(name = "chat_timeout")
    private int chatTimeout;

    @JsonField(name = "after_hours")
    public AfterHoursSetting afterHoursSetting;

    @JsonField(name = "action_only_call_settings")
    private ActionOnlyCallSetting actionOnlyCallSetting;

    @JsonField(name = "faq_settings")
    public FaqSetting faqSetting;

    private transient Language[] cachedLanguages;

    public final Language[] getEnabledLanguages() {
        // The filtered array is built on the first call only. An empty result is still a non-null
        // array, so it is not rebuilt, and later changes to languages are not reflected.
        if (cachedLanguages == null) {
            cachedLanguages = CollectionUtils.filter(languages, new Predicate<Language>() {
                @Override
                public boolean test(Language language) {
                    return language.enabled;
                }
            }).toArray(new Language[0]);
        }
        return cachedLanguages;
    }

}
