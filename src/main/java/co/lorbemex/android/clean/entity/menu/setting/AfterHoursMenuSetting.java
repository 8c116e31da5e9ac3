package co.lorbemex.android.clean.entity.menu.setting;

import co.lorbemex.android.libs.json.c;

/**
 * Contains config values for Menu after hours.
 */
public class AfterHoursMenuSetting {

    /**
     * Null when the "message" object is absent from the settings payload, so callers should check
     * it before reading.
     */
    @c(a = "message")
    public Message message;

    /**
     * Text shown for the menu after hours, read from the "message" object of the setting.
     */
    public static class Message {
        @c(a = "enabled")
        public boolean isEnabled;

        @c(a = "header")
        public String header;

        @c(a = "text")
        public String text;

        @c(a = "customized")
        public boolean isCustomized;
    }
}
