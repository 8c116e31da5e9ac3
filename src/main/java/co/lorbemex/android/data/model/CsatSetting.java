/*
 * CSAT switches read from JSON; the one-argument constructor sets only enabled and leaves
 * feedbackEnabled false.
 */
package co.lorbemex.android.data.model;

import co.lorbemex.android.libs.json.JsonField;

public final class CsatSetting {
    @JsonField(name = "enabled")
    public boolean enabled;
    @JsonField(name = "feedback_enabled")
    public boolean feedbackEnabled;

    public CsatSetting() {
    }

    public CsatSetting(boolean enabled) {
        this.enabled = enabled;
    }
}
