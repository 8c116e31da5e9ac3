/*
 * Menu option from JSON with a menu id and integer chat and voice_call values.
 */
package co.lorbemex.android.data.model;

import co.lorbemex.android.libs.json.JsonField;

public class MenuOption {
    @JsonField(name = "menu_id")
    private int menuId;
    @JsonField(name = "chat")
    public int chat;
    @JsonField(name = "voice_call")
    public int voiceCall;
}
