/*
 * A language code from the key lang with its enabled flag. The flag is package-private so that
 * CompanySettings can filter on it directly.
 */
package co.lorbemex.android.clean.entity.company;

import co.lorbemex.android.libs.json.JsonField;

public class Language {

    @JsonField(name = "enabled")
    boolean enabled;

    @JsonField(name = "lang")
    public String language;

    public Language() {
    }

    public Language(String language, boolean enabled) {
        this.language = language;
        this.enabled = enabled;
    }

}
