/*
 * Text labels read from dotted JSON keys such as call.holding and after_hours.message. Each one is
 * a Label holding display text, an audio URL and a private type string, and each field stays null
 * until it is set.
 */
package co.lorbemex.android.clean.entity.labels;

import co.lorbemex.android.libs.json.JsonField;

public class TextLabels {

    @JsonField(name = "call.record_a_call")
    public Label recording;

    @JsonField(name = "call.holding")
    public Label holding;

    @JsonField(name = "call.connecting")
    public Label connecting;

    @JsonField(name = "after_hours.header")
    public Label afterHoursHeader;

    @JsonField(name = "after_hours.message")
    public Label afterHoursMessage;

    public static final class Label {

        @JsonField(name = "type")
        private String type;

        @JsonField(name = "text")
        public String text;

        @JsonField(name = "audio_url")
        public String audioUrl;

    }

}
