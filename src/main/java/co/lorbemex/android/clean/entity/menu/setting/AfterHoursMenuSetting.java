/*
 * Holds the after-hours message settings read from JSON: each field is filled from the key in its
 * JsonField annotation, and the message's enabled, header, text and customized values sit in the
 * nested Message.
 */
package co.lorbemex.android.clean.entity.menu.setting;

import co.lorbemex.android.libs.json.JsonField;

/**
 * Contains config values for Menu after hours.
 */
public class AfterHoursMenuSetting {

    @JsonField(name = "message")
    public Message message;

    public static class Message {
        @JsonField(name = "enabled")
        public boolean isEnabled;

        @JsonField(name = "header")
        public String header;

        @JsonField(name = "text")
        public String text;

        @JsonField(name = "customized")
        public boolean isCustomized;
    }
}
